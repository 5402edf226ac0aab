/*
 * Serves upload, download and install requests that arrive as EventBus events. Each handler
 * returns a deferred Single, so no work starts until something subscribes. Handlers read a JSON
 * array payload whose first element is a correlation id, build a one-off OkHttpClient from the
 * request's clientOptions map, and run it through ExecuteCallOnSubscribe or
 * ExecuteDownloadCallOnSubscribe. Results and failures are reported as Request_Async events tagged
 * with that correlation id and posted on the main thread; on failure the returned Single never
 * completes. Downloads and installs keep their target files inside fixed roots by comparing
 * canonical paths, and an install ends by opening the saved APK with an ACTION_VIEW intent.
 */
package com.obvetix.swallowtail.network;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.Util;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkService extends AbstractService {
    /**
     * volatile makes the instance written inside the synchronized block visible to threads that
     * read it in the unsynchronized first check.
     */
    private volatile static NetworkService theInstance = null;

    public static NetworkService getInstance() {
        // The outer check skips the lock once the instance exists; the inner one stops two threads
        // that both saw null from each creating an instance.
        if (theInstance == null) {
            synchronized (NetworkService.class) {
                if (theInstance == null) {
                    theInstance = new NetworkService();
                }
            }
        }

        return theInstance;
    }

    private NetworkService() {
    }

    /**
     * Builds a form-data body from the upload map. A JSONObject with scheme "app" and a non-empty
     * src, or a File value, becomes a file part wrapped in ProgressRequestBody with the
     * correlation id and wait timeout. Every other value becomes a text part made from its
     * toString. A file that does not exist adds no part at all, so its key is left out of the
     * form.
     */
    private MultipartBody buildMultipartRequestBody(String correlationId, int maxWaitTimeout, Map<String, Object> data) {
        //创建MultipartBody.Builder，用于添加请求的数据
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            File file = null;
            // A JSONObject that is not an app-scheme reference leaves file null and falls through
            // to the text branch, so its JSON text is sent as the field value.
            if (value instanceof JSONObject) {
                JSONObject objValue = (JSONObject) value;
                String scheme = objValue.getString("scheme");
                String src = objValue.getString("src");

                if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(src)) {
                    if (scheme.equalsIgnoreCase("app")) {
                        file = Util.fromUri(Uri.parse(src));
                    }
                }
            }

            if (value instanceof File) {
                file = (File) value;
            }

            if (file != null) {
                if (file.exists()) {
                    //对文件进行封装
                    ProgressRequestBody requestFile = new ProgressRequestBody(RequestBody.create(MediaType.parse("application/octet-stream"), file), correlationId, maxWaitTimeout);
                    builder.addFormDataPart(entry.getKey(), file.getName(), requestFile);
                }
            } else {
                builder.addFormDataPart(entry.getKey(), value.toString());
            }
        }

        return builder.build();
    }

    /**
     * Overload for downloads that need no action after success.
     */
    private Single buildDownloadClient(HttpUrl url, Map<String, Object> clientOptions, Map<String, Object> headers, String correlationId, File file, int maxWaitTimeout) {
        return buildDownloadClient(url, clientOptions, headers, correlationId, file, maxWaitTimeout, null);
    }

    /**
     * Builds a GET request with fixed download headers plus the caller's, and a client whose
     * network interceptor checks each response. Codes of 400 or more post a Request_Async error
     * event at once, while codes below 300 get their body replaced by a ProgressResponseBody. That
     * body is bound to the temp file, the target file, the correlation id, the timeout and
     * successHandler.
     */
    private Single buildDownloadClient(HttpUrl url, Map<String, Object> clientOptions, Map<String, Object> headers, String correlationId, File file, int maxWaitTimeout, Runnable successHandler) {
        JSONObject optionsObject = new JSONObject(clientOptions);
        HttpClientOptions httpClientOptions = JSONObject.toJavaObject(optionsObject, HttpClientOptions.class);
        OkHttpClient.Builder builder = httpClientOptions.getBuilder();
        Headers.Builder headerBuilder = new Headers.Builder();
        headerBuilder.set("Content-Type", "application/x-www-form-urlencoded");
        headerBuilder.set("Cache-Control", "no-cache");
        headerBuilder.set("Accept-Encoding", "application/octet-stream");

        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                // headerBuilder.add appends, so a caller header with the same name as a fixed one
                // sends both values rather than replacing it.
                headerBuilder.add(entry.getKey(), entry.getValue().toString());
            }
        }

        Request downloadRequest = new Request.Builder().headers(headerBuilder.build()).url(url).get().build();

        // downloadRoot
        File tempFile = new File(Constants.downloadRoot, UUID.randomUUID().toString());

        // As a network interceptor it runs once per network response, including each redirect hop;
        // only a response below 300 gets the progress body.
        builder.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);
                int code = response.code();
                if (code >= 300 && code < 400) {
                    // 重定向: the client follows it, and the response it leads to reports the file.
                } else if (code >= 400) {
                    EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.Request_Async, new JSONObject().fluentPut("correlationId", correlationId).fluentPut("responseMessage", ResponseMessage.messageWithError("Status code:" + code))));
                } else {
                    ProgressResponseBody progressResponseBody = new ProgressResponseBody(NetworkService.this.context, response.body(), tempFile, file, correlationId, maxWaitTimeout, successHandler);
                    return response.newBuilder().body(progressResponseBody).build();
                }

                return response;
            }
        });

        OkHttpClient client = builder.build();
        // isAsync is fixed to true, so the download always runs on OkHttp's dispatcher rather than
        // on the subscribing thread.
        return Single.create(new ExecuteDownloadCallOnSubscribe(client.newCall(downloadRequest), tempFile, true));
    }

    /**
     * Builds a GET, PUT, POST or DELETE request with only the caller's headers and wraps it in
     * ExecuteCallOnSubscribe; method names are compared case-sensitively against the upper-case
     * names.
     */
    private Single buildClient(HttpUrl url, Map<String, Object> clientOptions, Map<String, Object> headers, RequestBody requestBody, String method, boolean isAsync) {
        JSONObject optionsObject = new JSONObject(clientOptions);
        HttpClientOptions httpClientOptions = JSONObject.toJavaObject(optionsObject, HttpClientOptions.class);
        OkHttpClient.Builder builder = httpClientOptions.getBuilder();
        Headers.Builder headerBuilder = new Headers.Builder();

        if (headers != null) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                headerBuilder.add(entry.getKey(), entry.getValue().toString());
            }
        }

        Request.Builder requestBuilder = new Request.Builder().headers(headerBuilder.build()).url(url);

        Request request = null;
        if (method.equals("GET")) {
            // GET carries no body, so requestBody is ignored for it.
            request = requestBuilder.get().build();
        } else if (method.equals("PUT")) {
            request = requestBuilder.put(requestBody).build();
        } else if (method.equals("POST")) {
            request = requestBuilder.post(requestBody).build();
        } else if (method.equals("DELETE")) {
            request = requestBuilder.delete(requestBody).build();
        }

        OkHttpClient client = builder.build();
        return Single.create(new ExecuteCallOnSubscribe(client.newCall(request), isAsync));
    }

    /**
     * The payload is [correlationId, options, body]. With resetFlag false, it uploads body as
     * multipart form data to options.url. With resetFlag true, it sends nothing and instead
     * deletes every app-scheme file referenced in body, then reports success through a
     * Request_Async event.
     */
    @Subscribe(eventType = ApplicationEventTypes.NetworkService_Upload_Value, threadMode = ThreadMode.IO)
    public Single<ResponseMessage> onUpload(ApplicationEvent event) {
        return Single.defer(new Callable<SingleSource<ResponseMessage>>() {
            @Override
            public SingleSource<ResponseMessage> call() throws Exception {
                JSONArray parameters = (JSONArray) event.getPayload();
                String correlationId = parameters.getString(0);
                JSONObject options = parameters.getJSONObject(1);
                boolean resetFlag = options.getBooleanValue("resetFlag");
                String urlValue = options.getString("url");

                // An empty url means there is nothing to upload, and the handler succeeds at once
                // without posting any event.
                if (resetFlag == false) {
                    if (TextUtils.isEmpty(urlValue)) {
                        return Single.just(ResponseMessage.messageWithSuccess());
                    }

                    Map<String, Object> defaultValue = Collections.emptyMap();
                    Map<String, Object> defaultHeaders = Collections.emptyMap();

                    JSONObject body = parameters.getJSONObject(2);
                    boolean isAsync = options.getBooleanValue("isAsync");

                    String method = "POST";
                    if (options.containsKey("method")) {
                        method = options.getString("method");
                    }

                    // A missing clientOptions or headers key falls back to an empty map, giving a
                    // client with default timeouts and a request with no extra headers.
                    Map<String, Object> clientOptions = options.containsKey("clientOptions") ? options.getJSONObject("clientOptions") : defaultValue;

                    Map<String, Object> headers = options.containsKey("headers") ? options.getJSONObject("headers") : defaultHeaders;

                    // Defaults to 60 unless options.maxWaitTimeout is present; here it is only
                    // passed on to each ProgressRequestBody.
                    int maxWaitTimeout = 60;
                    if (options.containsKey("maxWaitTimeout")) {
                        maxWaitTimeout = options.getIntValue("maxWaitTimeout");
                    }

                    // HttpUrl.get throws on a malformed url inside this deferred callable, so that
                    // failure reaches the subscriber as an error rather than going through the
                    // resume handler below.
                    return buildClient(HttpUrl.get(urlValue), clientOptions, headers, buildMultipartRequestBody(correlationId, maxWaitTimeout, body), method, isAsync).onErrorResumeNext(new Function<Throwable, SingleSource>() {
                        @Override
                        public SingleSource apply(Throwable e) throws Exception {
                            // Errors become a Request_Async event on the main thread, and
                            // Single.never leaves the returned Single pending, so the outcome is
                            // seen only through the event.
                            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                                EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.Request_Async, new JSONObject().fluentPut("correlationId", correlationId).fluentPut("responseMessage", ResponseMessage.messageWithError(e.getMessage()))));
                            });

                            return Single.never();
                        }
                    });
                } else {
                    JSONObject body = parameters.getJSONObject(2);
                    for (Map.Entry<String, Object> entry : body.entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof JSONObject) {
                            JSONObject objValue = (JSONObject) value;
                            String scheme = objValue.getString("scheme");
                            String src = objValue.getString("src");

                            if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(src)) {
                                if (scheme.equalsIgnoreCase("app")) {
                                    File file = Util.fromUri(Uri.parse(src));
                                    if (file.exists()) {
                                        try {
                                            file.delete();
                                        } catch (Exception e) {
                                            Log.e("NetworkService", e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Posted whatever the deletions did, always with an empty JSONObject as its
                    // data.
                    AndroidSchedulers.mainThread().scheduleDirect(() -> {
                        EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.Request_Async, new JSONObject().fluentPut("correlationId", correlationId).fluentPut("responseMessage", ResponseMessage.messageWithSuccess(new JSONObject()))));
                    });
                }

                // Reached only by the reset path, because the upload path has already returned
                // above.
                return Single.just(ResponseMessage.messageWithSuccess());
            }
        });
    }

    /**
     * The payload is [correlationId, options, fileName]. It downloads options.url to a temp file,
     * and fileName names a file under Constants.filesRoot that is handed to the progress body. An
     * empty url succeeds at once without downloading.
     */
    @Subscribe(eventType = ApplicationEventTypes.NetworkService_Download_Value, threadMode = ThreadMode.IO)
    public Single<ResponseMessage> onDownload(ApplicationEvent event) {
        return Single.defer(new Callable<SingleSource<ResponseMessage>>() {
            @Override
            public SingleSource<ResponseMessage> call() throws Exception {
                JSONArray parameters = (JSONArray) event.getPayload();
                String correlationId = parameters.getString(0);
                JSONObject options = parameters.getJSONObject(1);
                String urlValue = options.getString("url");
                if (TextUtils.isEmpty(urlValue)) {
                    return Single.just(ResponseMessage.messageWithSuccess());
                }

                Map<String, Object> defaultValue = Collections.emptyMap();
                Map<String, Object> defaultHeaders = Collections.emptyMap();
                String fileName = parameters.getString(2);

                Map<String, Object> clientOptions = defaultValue;
                if (options.containsKey("clientOptions")) {
                    clientOptions = options.getJSONObject("clientOptions");
                }

                Map<String, Object> headers = defaultHeaders;
                if (options.containsKey("headers")) {
                    headers = options.getJSONObject("headers");
                }

                int maxWaitTimeout = 60;
                if (options.containsKey("maxWaitTimeout")) {
                    maxWaitTimeout = options.getIntValue("maxWaitTimeout");
                }

                if (options.containsKey("isTemp")) {
                    options.getBooleanValue("isTemp");
                }

                // files目录下的具名文件
                File file = fileName != null ? new File(Constants.filesRoot, fileName) : null;
                // For example, fileName "../x" canonicalises to a path outside filesRoot and is
                // refused, while "a/b" stays inside and passes; a null fileName skips the check
                // and passes null on.
                if (file != null && !isInside(new File(Constants.filesRoot, "."), file)) {
                    return Single.just(ResponseMessage.messageWithError("Invalid file name: " + fileName));
                }

                // Same handling as onUpload: a failure is turned into a Request_Async event, and
                // the Single never completes.
                return buildDownloadClient(HttpUrl.get(urlValue), clientOptions, headers, correlationId, file, maxWaitTimeout).onErrorResumeNext(new Function<Throwable, SingleSource>() {
                    @Override
                    public SingleSource apply(Throwable e) throws Exception {
                        AndroidSchedulers.mainThread().scheduleDirect(() -> {
                            EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.Request_Async, new JSONObject().fluentPut("correlationId", correlationId).fluentPut("responseMessage", ResponseMessage.messageWithError(e.getMessage()))));
                        });

                        return Single.never();
                    }
                });
            }
        });
    }

    /**
     * The payload is [correlationId, appDownloadUrl, device, options]. It picks the package name
     * from the build output that matches this app's scaffold metadata, then downloads that package
     * to Constants.root under the same name. Installation is started through the success handler
     * given to the download.
     */
    @Subscribe(eventType = ApplicationEventTypes.NetworkService_Install_Value, threadMode = ThreadMode.IO)
    public Single<ResponseMessage> onInstall(ApplicationEvent event) {
        return Single.defer(new Callable<SingleSource<ResponseMessage>>() {
            @Override
            public SingleSource<ResponseMessage> call() throws Exception {
                JSONArray parameters = (JSONArray) event.getPayload();
                String correlationId = parameters.getString(0);
                String appDownloadUrl = parameters.getString(1);
                JSONObject device = parameters.getJSONObject(2);
                JSONObject options = parameters.getJSONObject(3);
                Bundle meta = Util.getApplicationMetaInfo();
                String scaffold = meta.getString("scaffold");
                JSONArray buildOutputs = device.getJSONArray("buildOutputs");
                String softwarePackage = null;
                if (buildOutputs != null && buildOutputs.size() != 0) {
                    // The loop has no break, so when several build outputs share the scaffold, the
                    // last one's softwarePackage wins.
                    for (Object build : buildOutputs) {
                        JSONObject buildOutput = (JSONObject) build;
                        String buildScaffold = buildOutput.getString("scaffold");
                        if (buildScaffold.equals(scaffold)) {
                            // 安装包文件名称
                            softwarePackage = buildOutput.getString("softwarePackage");
                        }
                    }
                }

                if (TextUtils.isEmpty(softwarePackage)) {
                    return Single.just(ResponseMessage.messageWithError(context.getResources().getString(com.obvetix.swallowtail.R.string.softwarepackage_no_value)));
                }

                String platform = device.getString("platform");
                String applicationId = device.getString("applicationId");
                String appChannelId = device.getString("appChannelId");
                String profile = device.getString("profile");
                String version = device.getString("version");

                Map<String, Object> defaultValue = Collections.emptyMap();
                Map<String, Object> defaultHeaders = Collections.emptyMap();

                // APK
                File saveAs = new File(Constants.root, softwarePackage);
                if (!isInside(new File(Constants.root, "."), saveAs)) {
                    return Single.just(ResponseMessage.messageWithError("Invalid file name: " + softwarePackage));
                }
                Map<String, Object> clientOptions = defaultValue;
                if (options.containsKey("clientOptions")) {
                    clientOptions = options.getJSONObject("clientOptions");
                }

                Map<String, Object> headers = defaultHeaders;
                if (options.containsKey("headers")) {
                    headers = options.getJSONObject("headers");
                }

                // The default here is 600, ten times the default of 60 used by upload and
                // download.
                int maxWaitTimeout = 600;
                if (options.containsKey("maxWaitTimeout")) {
                    maxWaitTimeout = options.getIntValue("maxWaitTimeout");
                }

                // The request path becomes appDownloadUrl's path followed by platform, scaffold,
                // applicationId, appChannelId, profile, version and softwarePackage, in that
                // order; addPathSegment percent-encodes each value, so a slash inside one cannot
                // add extra segments.
                HttpUrl.Builder httpBuilder = HttpUrl.parse(appDownloadUrl).newBuilder();
                httpBuilder.addPathSegment(platform);
                httpBuilder.addPathSegment(scaffold);
                httpBuilder.addPathSegment(applicationId);
                httpBuilder.addPathSegment(appChannelId);
                httpBuilder.addPathSegment(profile);
                httpBuilder.addPathSegment(version);
                httpBuilder.addPathSegment(softwarePackage);

                return buildDownloadClient(httpBuilder.build(), clientOptions, headers, correlationId, saveAs, maxWaitTimeout, new Runnable() {
                    @Override
                    public void run() {
                        installApk(saveAs);
                    }
                });
            }
        });
    }

    /**
     * Resolves both paths canonically, which removes "." and ".." and follows symlinks, then
     * requires the target to start with the base plus a separator. With base /r, /r/a passes but
     * /r2/a fails, because the prefix checked is "/r/" rather than "/r"; the base itself also
     * fails. An IOException from canonicalisation propagates out of the deferred callable as a
     * Single error.
     */
    private static boolean isInside(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Starts the activity on the main thread with an ACTION_VIEW intent that carries the APK's URI
     * and the package-archive MIME type.
     */
    private void installApk(File saveAs) {
        AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                Uri data = Util.fromFile(NetworkService.this.context, saveAs);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setType("application/vnd.android.package-archive");
                intent.setDataAndType(data, "application/vnd.android.package-archive");
                // NEW_TASK is required when starting an activity from a context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android N onward the receiving app is granted read and write access to the
                // URI; earlier versions skip these grant flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                NetworkService.this.context.startActivity(intent);
            }
        });
    }
}
