/*
 * Wraps an OkHttp response body so that download progress is posted on the EventBus as
 * Request_Async events, and moves the downloaded temp file to its final name at 100 percent.
 * source() lazily wraps the body in a counting ForwardingSource whose reads push percentages into
 * a ReplaySubject. subscribe, run from the constructor, turns them into events under a timeout. On
 * 100 or more the event also carries a src URI for saveAs, the temp file is renamed, the optional
 * onDone runs, and the subject completes 100 ms later, which disposes the subscription. The byte
 * count starts from the length of the temp file already on disk.
 */
package com.obvetix.swallowtail.network;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.Util;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private static final String TAG = "ProgressResponseBody";

    private final ResponseBody responseBody;
    /**
     * Cached so every caller of source() reads through the same counting source and the count is
     * not restarted.
     */
    private BufferedSource bufferedSource;
    /**
     * A ReplaySubject keeps every value, so a later call to subscribe() receives and posts all
     * earlier percentages again.
     */
    private Subject<Integer> progressSubject;
    private String correlationId;
    private Context context;
    private Runnable onDone;
    private Disposable disposable;
    private int maxWaitTimeout = 60;
    /**
     * The file the download is written to; its length seeds the byte count, and it is renamed to
     * saveAs on completion.
     */
    File tempFile;
    private File saveAs;

    public ProgressResponseBody(Context context, ResponseBody responseBody, File tempFile, File saveAs, String correlationId, int maxWaitTimeoutInSeconds) {
        // Same as the full constructor with no onDone callback.
        this(context, responseBody, tempFile, saveAs, correlationId, maxWaitTimeoutInSeconds, null);
    }

    public ProgressResponseBody(Context context, ResponseBody responseBody, File tempFile, File saveAs, String correlationId, int maxWaitTimeoutInSeconds, Runnable onDone) {
        this.context = context;
        this.responseBody = responseBody;
        this.progressSubject = ReplaySubject.create();
        this.tempFile = tempFile;
        this.saveAs = saveAs;
        this.correlationId = correlationId;
        this.maxWaitTimeout = maxWaitTimeoutInSeconds;
        this.onDone = onDone;
        // Subscribing here starts the timeout, so a body not read within maxWaitTimeout seconds
        // ends in a timeout error event.
        subscribe();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            // The counting source is built once, on first access, and that is when the count is
            // seeded from the temp file.
            bufferedSource = Okio.buffer(createSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source createSource(Source source) {
        return new ForwardingSource(source) {
            // Starts at the temp file's current length, or 0 if there is none, so those bytes
            // count toward the percentage against contentLength().
            long totalBytesRead = bytesDone();

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                try {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the body and adds nothing to the count.
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                    }
                    long contentLength = contentLength();
                    int percent = bytesRead == -1 ? 100 : 0;
                    if (contentLength > 0) {
                        // 100 is sent once, at the end of the body, after the reader has
                        // written all it read before.
                        if (totalBytesRead == contentLength) {
                            if (bytesRead == -1) {
                                progressSubject.onNext(100);
                            }
                            // A read that brings the count exactly to the length returns without a
                            // report; the 100 waits for the following read that returns -1.
                            return bytesRead;
                        }
                        // Example: 250 of 1000 bytes gives 25. With an unknown length (-1 or 0)
                        // the report is 0, and 100 at the end of the body.
                        percent = Math.round((float) totalBytesRead / contentLength * 100);
                    }
                    // One report is sent per read call, so the same percentage can repeat.
                    progressSubject.onNext(percent);
                    return bytesRead;
                } catch (Exception e) {
                    // The error ends the subject, and the subscription posts it as an error event;
                    // rethrowing still fails the reader.
                    progressSubject.onError(e);
                    throw e;
                }
            }
        };
    }

    /**
     * A null or missing temp file counts as 0 bytes already done.
     */
    private long bytesDone() {
        if (tempFile != null && tempFile.exists()) {
            return tempFile.length();
        }
        return 0l;
    }

    public void subscribe() {
        // Any earlier subscription is dropped first, so only one subscription posts events.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // If no percentage arrives within maxWaitTimeout seconds, the timeout error is posted as
        // an error event, and so is a read error; posting is all the handling they need.
        disposable = this.progressSubject.timeout(maxWaitTimeout, TimeUnit.SECONDS)
                .doOnNext(integer -> onNext(integer))
                .doOnError(throwable ->  onError(throwable))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> onComplete())
                .subscribe(integer -> { }, throwable -> { });
    }

    private void onNext(Integer percent) {
        JSONObject payload = new JSONObject().fluentPut("percent", percent);
        if (percent >= 100) {
            // src is built from saveAs before the rename below runs.
            payload.put("src", Util.buildAppUri(Util.fromFile(context, saveAs)).toString());

            // Completion waits 100 ms on the main thread, so this 100 event is posted before the
            // subscription ends.
            AndroidSchedulers.mainThread().scheduleDirect(
                    () -> progressSubject.onComplete(),
                    100,
                    TimeUnit.MILLISECONDS
            );

            // The rename happens only when the temp file has content; a missing or empty temp file
            // leaves saveAs untouched.
            if (tempFile.exists() && tempFile.length() > 0l) {
                tempFile.renameTo(saveAs);
            }

            // onDone runs on the emitting thread after the rename and before the event is posted.
            if (onDone != null) {
                onDone.run();
            }
        }
        // The event holds the correlationId and a success message whose payload is the percent,
        // plus src at 100.
        EventBus.getInstance()
                .post(new ApplicationEvent(
                        ApplicationEventTypes.Request_Async,
                        new JSONObject()
                                .fluentPut("correlationId", correlationId)
                                .fluentPut("responseMessage",
                                        ResponseMessage.messageWithSuccess(
                                                payload
                                        ))
                ));
    }

    /**
     * Same shape as onNext, with an error message built from the throwable's text.
     */
    private void onError(Throwable throwable) {
        EventBus.getInstance()
                .post(new ApplicationEvent(
                        ApplicationEventTypes.Request_Async,
                        new JSONObject()
                                .fluentPut("correlationId", correlationId)
                                .fluentPut("responseMessage",
                                        ResponseMessage.messageWithError(
                                                throwable.getMessage()
                                        ))
                ));
    }

    /**
     * Clearing the subscription stops this body from posting further events.
     */
    private void onComplete() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }
}
