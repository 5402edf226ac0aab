/*
 * Runs the photo flow through Android activities and the event bus, with results returned
 * asynchronously under a caller-supplied correlation id. onTakePhoto checks permissions, stores
 * the correlation id and a fresh target JPEG file, then launches the camera or the album picker.
 * onCutPhoto takes the chosen image as a Uri payload (null meaning the camera already wrote the
 * target file), copies album images into the target file and either starts a crop or posts
 * CompletePhoto. onCompletePhoto replies by posting a Request_Async event that carries the
 * correlation id and an app-scheme URI for the file. These steps share the instance fields
 * mCorrelationId, mCurrentCameraFile, needCut, width and height, so only one photo flow can be in
 * progress; a new onTakePhoto overwrites the state of an earlier one. onPreviewPhoto separately
 * opens PreviewImageActivity.
 */
package com.obvetix.swallowtail.media;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.R;
import com.obvetix.swallowtail.common.AbstractService;
import com.obvetix.swallowtail.common.Constants;
import com.obvetix.swallowtail.common.PhotoSource;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.Util;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;
import com.obvetix.swallowtail.common.event.Subscribe;
import com.obvetix.swallowtail.common.event.ThreadMode;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

// 图片服务，负责相册图片和相机图片的获取
public class MediaService extends AbstractService {
    /**
     * Volatile so the unlocked read in getInstance never sees a half-constructed instance.
     */
    private static volatile MediaService theInstance;
    /**
     * Default width and height in pixels for the crop aspect and output whenever a request's
     * options omit them.
     */
    private static final int PHOTO_SIZE = 480;

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock prevents two racing threads from each creating one.
     */
    public static MediaService getInstance() {
        if (theInstance == null) {
            synchronized (MediaService.class) {
                if (theInstance == null) {
                    theInstance = new MediaService();
                }
            }
        }

        return theInstance;
    }

    private MediaService() {
    }

    /**
     * Uses both context and activity through requestMediaPermissionIfNecessary, so both must be
     * set before this runs.
     */
    @Override
    public void afterPropertiesSet() {
        // 请求相机权限
        requestMediaPermissionIfNecessary();
    }

    /**
     * 进入app后，进行媒体(相机、文件、媒体库)相关权限检测
     * 未授权则请求权限，成功后方可进行媒体操作
     */
    void requestMediaPermissionIfNecessary() {
        // If either permission is missing, both are requested together. The call does not wait for
        // the user's answer, which is why onTakePhoto checks again before starting the camera.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * 检测媒体权限（相机、文件、媒体库），有权限，则具备相关操作媒体能力
     *
     * @return 检测结果：有权限，返回success；否则，返回error
     */
    ResponseMessage checkMediaPermission() {
        // Both the camera and storage permissions are required; granting only one still yields the
        // error.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return ResponseMessage.messageWithSuccess();
        }

        return ResponseMessage.messageWithError(context.getResources().getString(R.string.operation_without_permission));
    }

    /**
     * 图片预览
     *
     * @param event 事件，payload中第一个参数为图片信息（scheme、src）
     * @return 预览结果，若成功，返回success；若错误，返回error
     */
    @Subscribe(eventType = ApplicationEventTypes.MediaService_PreviewPhoto_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onPreviewPhoto(final ApplicationEvent event) {

        // Payload is [{scheme, src}]. The preview opens only when both fields are non-empty;
        // otherwise nothing is shown, and success is still returned.
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {

                JSONArray args = (JSONArray) event.getPayload();
                JSONObject value = args.getJSONObject(0);
                if (value != null) {
                    String src = value.getString("src");
                    String scheme = value.getString("scheme");
                    if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(src)) {
                        Intent intent = new Intent(context, PreviewImageActivity.class);
                        // The fastjson JSONObject is Serializable, so it travels as a Serializable
                        // extra; PreviewImageActivity reads it back and accepts it as a Map.
                        intent.putExtra("value", value);
                        context.startActivity(intent);
                    }
                }
                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    /**
     * 拍照
     *
     * @param event 事件，payload中为correlationId、选项及待重置的图片信息
     * @return 拍照结果，若成功，返回success；若错误，返回error
     */
    @Subscribe(eventType = ApplicationEventTypes.MediaService_TakePhoto_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onTakePhoto(final ApplicationEvent event) {
        // Payload is [correlationId, options?, previousImage?]. With resetFlag set in options, the
        // previous image is discarded and an empty image is returned without opening any camera.
        // Otherwise the stored flow state is reset and the camera or album picker is launched.
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                // 启动前再次进行权限检测
                ResponseMessage msg = checkMediaPermission();
                // Returns before any stored state changes, so a denied request leaves an earlier
                // flow's state intact.
                if (msg.hasError()) {
                    return msg;
                }

                JSONArray params = (JSONArray) event.getPayload();
                String correlationId = params.getString(0);

                JSONObject options = null;
                boolean resetFlag = false;

                // Options and resetFlag are read only when a second element exists; with just a
                // correlation id, defaults apply.
                if (params.size() > 1) {
                    options = params.getJSONObject(1);
                    resetFlag = options.getBooleanValue("resetFlag");
                }

                if (resetFlag) {
                    if (params.size() > 2) {
                        JSONObject param = params.getJSONObject(2);
                        if (param != null) {
                            String src = param.getString("src");
                            String scheme = param.getString("scheme");
                            if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(src)) {
                                // Only app-scheme images are local files owned by the app, so only
                                // they are deleted; for example, an http image is left alone.
                                if (scheme.equalsIgnoreCase("app")) {
                                    File file = Util.fromUri(Uri.parse(src));
                                    if (file.exists()) {
                                        try {
                                            file.delete();
                                        } catch (Exception e) {
                                            Log.e("MediaService", e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // reply with an empty image
                    AndroidSchedulers.mainThread().scheduleDirect(() -> EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.Request_Async,
                            new JSONObject()
                                .fluentPut("correlationId", correlationId)
                                .fluentPut("responseMessage", ResponseMessage.messageWithSuccess(new JSONObject()
                                        .fluentPut("scheme", "app")
                                        .fluentPut("src", "")))
                    )));

                    // The reset path never calls setCorrelationId, so a flow already in progress
                    // keeps its correlation id and target file. The reply is scheduled on the main
                    // thread, so it is posted after this handler has returned.
                    return ResponseMessage.messageWithSuccess();
                }

                // Must come before the intents below, because the camera's output Uri is built
                // from the new mCurrentCameraFile.
                setCorrelationId(correlationId);

                PhotoSource photoSource = PhotoSource.CAMERA;
                // These three fields are reset on every request so that options from an earlier
                // request cannot carry over.
                needCut = false;
                width = PHOTO_SIZE;
                height = PHOTO_SIZE;

                if (options != null) {
                    // 默认会从相机获取
                    if (options.containsKey("source")) {
                        // Only CAMERA and ALBUM launch an activity; any other source launches
                        // nothing and still returns success.
                        photoSource = PhotoSource.getByName(options.getString("source"));
                    }

                    if (options.containsKey("width")) {
                        width = options.getIntValue("width");
                    }

                    if (options.containsKey("height")) {
                        height = options.getIntValue("height");
                    }

                    if (options.containsKey("needCut")) {
                        needCut = options.getBooleanValue("needCut");
                    }
                }

                if (photoSource == PhotoSource.CAMERA) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full-size image straight into the target file through
                    // this Uri, which is why onCutPhoto treats a null payload as "already in
                    // place".
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fromFile(mCurrentCameraFile));
                    activity.startActivityForResult(intent, Constants.REQUEST_TAKE_PHOTO);
                } else if (photoSource == PhotoSource.ALBUM) {
                    // The picker returns the chosen image's Uri in its result rather than writing
                    // to the target file; onCutPhoto copies it in.
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    activity.startActivityForResult(intent, Constants.REQUEST_PICK_FROM_ALBUM);
                }

                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    /**
     * Correlation id of the current flow; onCompletePhoto sends nothing while it is null or empty.
     */
    String mCorrelationId = null;
    /**
     * Target JPEG for the current flow; it stays null until the first onTakePhoto that is not a
     * reset.
     */
    File mCurrentCameraFile = null;
    /**
     * Chosen in onTakePhoto and read in onCutPhoto to decide between cropping and finishing
     * directly.
     */
    boolean needCut;
    /**
     * Width and height serve as both the crop aspect ratio and the output size in startPhotoZoom.
     */
    int width = PHOTO_SIZE;
    int height = PHOTO_SIZE;

    /**
     * Payload is a Uri, or null for a camera result. Without cropping this step leads straight to
     * CompletePhoto; with cropping the flow continues after the crop activity returns.
     */
    @Subscribe(eventType = ApplicationEventTypes.MediaService_CutPhoto_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onCutPhoto(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                Uri originUri = (Uri) event.getPayload();
                Uri copyUri = null;

                // 从相机获取的数据，直接获取即可
                if (originUri == null) {
                    // The camera image is already in the target file, so the crop reads and writes
                    // that same file.
                    originUri = fromFile(mCurrentCameraFile);
                    copyUri = fromFile(mCurrentCameraFile);
                } else {
                    // For album images the crop output Uri is a plain file Uri, while the camera
                    // branch uses fromFile, which gives a FileProvider Uri on Android N and later.
                    copyUri = Uri.fromFile(mCurrentCameraFile);
                    // When cropping, the crop reads the album Uri directly, so the copy is needed
                    // only when the image is used as is.
                    if (!needCut) {
                        // 照片回调是从相册读取的数据，则将数据复制到APP内部存储，以供使用
                        Util.copyFile(context.getContentResolver().openInputStream(originUri), mCurrentCameraFile);
                    }
                }

                // Cropping launches another activity, and completion depends on that activity's
                // result.
                if (needCut) {
                    startPhotoZoom(originUri, copyUri);
                } else {
                    // 完成拍照
                    EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.MediaService_CompletePhoto));
                }

                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    @Subscribe(eventType = ApplicationEventTypes.MediaService_CompletePhoto_Value, threadMode = ThreadMode.MAIN)
    public Single<ResponseMessage> onCompletePhoto(final ApplicationEvent event) {
        return Single.fromCallable(new Callable<ResponseMessage>() {
            @Override
            public ResponseMessage call() throws Exception {
                // The reply is sent only when a flow is active and its file exists. The fields are
                // not cleared afterwards, so another CompletePhoto would send the same reply
                // again.
                if (!TextUtils.isEmpty(mCorrelationId) && mCurrentCameraFile != null && mCurrentCameraFile.exists()) {
                    EventBus.getInstance().post(new ApplicationEvent(ApplicationEventTypes.Request_Async,
                            new JSONObject()
                            .fluentPut("correlationId", mCorrelationId)
                            .fluentPut("responseMessage", ResponseMessage.messageWithSuccess(new JSONObject()
                                    .fluentPut("scheme", "app")
                                    .fluentPut("src", Util.buildAppUri(fromFile(mCurrentCameraFile)).toString())))));
                }

                return ResponseMessage.messageWithSuccess();
            }
        });
    }

    /**
     * The aspect ratio and the output size both come from width and height. For example, 480 by
     * 480 gives a square 480 by 480 JPEG, while 800 by 600 gives a 4:3 crop saved at 800 by 600.
     * Because return-data is false, the cropped image is written to copyUri rather than returned
     * in the result intent.
     */
    private void startPhotoZoom(Uri originUri, Uri copyUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        // On Android N and later, the Uris come from FileProvider, so the crop app needs explicit
        // read and write grants to use them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        intent.setDataAndType(originUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, copyUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, Constants.REQUEST_CUT_PHOTO);
    }

    /**
     * Each call creates a new file name from a random UUID under Constants.imagesRoot, so a new
     * photo never overwrites an earlier one.
     */
    private void setCorrelationId(String correlationId) {
        mCorrelationId = correlationId;
        mCurrentCameraFile = new File(Constants.imagesRoot, "photo-" + UUID.randomUUID().toString() + ".jpg");
    }

    /**
     * On Android N and later, this returns a FileProvider content Uri whose authority is the
     * package name, so the app's FileProvider must be declared with that authority and must cover
     * Constants.imagesRoot.
     */
    private Uri fromFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName(), file);
        }
        // Older versions can use a plain file Uri.
        return Uri.fromFile(file);
    }
}
