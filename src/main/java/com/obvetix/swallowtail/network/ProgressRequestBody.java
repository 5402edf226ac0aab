/*
 * Wraps an OkHttp request body so that upload progress is posted on the EventBus as Request_Async
 * events tagged with a correlationId. writeTo sends the wrapped body through a counting
 * ForwardingSink, which pushes whole percentages into a serialized PublishProcessor. subscribe,
 * run from the constructor, turns each percentage and any error or timeout into an event. A
 * percentage of 100 or more completes the processor 100 ms later on the main thread, and that
 * completion disposes the subscription. Content type and length are taken from the wrapped body.
 */
package com.obvetix.swallowtail.network;

import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.event.ApplicationEvent;
import com.obvetix.swallowtail.common.event.ApplicationEventTypes;
import com.obvetix.swallowtail.common.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {
    private String correlationId;
    private final RequestBody requestBody;
    /**
     * Serialized because values come from the thread writing the body while onComplete is
     * scheduled on the main thread; the wrapper keeps those calls from overlapping.
     */
    private FlowableProcessor<Integer> progressSubject;
    /**
     * The one live subscription; subscribe replaces it and onComplete clears it.
     */
    private Disposable disposable;
    private int maxWaitTimeout = 60;

    public ProgressRequestBody(RequestBody requestBody, String correlationId, int maxWaitTimeoutInSeconds) {
        this.requestBody = requestBody;
        this.correlationId = correlationId;
        this.maxWaitTimeout = maxWaitTimeoutInSeconds;
        this.progressSubject = PublishProcessor.<Integer>create().toSerialized();
        // Subscribing here, before any write, matters because a PublishProcessor drops values that
        // arrive with no subscriber. It also starts the timeout, so a body not written within
        // maxWaitTimeout seconds ends in a timeout error event.
        subscribe();
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each call (the client's retry among them) writes to its own sink and counts from zero.
        BufferedSink bufferedSink = Okio.buffer(createSink(sink));
        requestBody.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through the counting sink; without it the final
        // chunk would not be counted and 100 would not be reported for a body of known length.
        bufferedSink.flush();
        // A body of unknown or no length is done once it is written.
        if (contentLength() <= 0) {
            progressSubject.onNext(100);
        }
    }

    private Sink createSink(final Sink sink) {
        return new ForwardingSink(sink) {
            long totalBytesWritten = 0l;
            long contentLength = 0l;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                try {
                    super.write(source, byteCount);
                    // The length is read on the first write only. An unknown length (-1) is kept,
                    // so every later report is 0 until writeTo sends 100.
                    if (contentLength == 0) {
                        contentLength = contentLength();
                    }
                    int percent = 0;
                    if (contentLength > 0) {
                        totalBytesWritten += byteCount;
                        // Reaching the exact length sends 100 and returns, so that write sends no
                        // second value.
                        if (totalBytesWritten == contentLength) {
                            progressSubject.onNext(100);
                            return;
                        }
                        // Example: 2500 of 10000 bytes gives 25.0, sent as 25.
                        percent = Math.round((float) totalBytesWritten / contentLength * 100);
                    }
                    progressSubject.onNext(percent);
                } catch (Exception e) {
                    // The error ends the processor, and the subscription posts it as an error
                    // event; rethrowing still fails the request in OkHttp.
                    progressSubject.onError(e);
                    throw e;
                }
            }
        };
    }

    /**
     * Any earlier subscription is dropped first. If no percentage arrives within maxWaitTimeout
     * seconds, a TimeoutException is posted as an error event, as a write error is; posting is all
     * the handling they need.
     */
    public void subscribe() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        // timeout sits upstream, so doOnNext and doOnError run on the emitting thread (the writer,
        // or the timer when the timeout fires), while doOnComplete runs after observeOn on the
        // main thread.
        disposable = this.progressSubject.timeout(maxWaitTimeout, TimeUnit.SECONDS)
                .doOnNext(integer -> onNext(integer))
                .doOnError(throwable ->  onError(throwable))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> onComplete())
                .subscribe(integer -> { }, throwable -> { });
    }

    private void onNext(Integer percent) {
        // At 100 or more, completion is scheduled 100 ms later on the main thread, while the event
        // below is still posted at once; completion stops the timeout and, through onComplete,
        // drops the subscription.
        if (percent >= 100) {
            AndroidSchedulers.mainThread().scheduleDirect(
                    () -> progressSubject.onComplete(),
                    100,
                    TimeUnit.MILLISECONDS
            );
        }
        // The event holds the correlationId and a success message whose payload is the percent, so
        // listeners match progress to its request.
        EventBus.getInstance()
                .post(new ApplicationEvent(
                        ApplicationEventTypes.Request_Async,
                        new JSONObject()
                                .fluentPut("correlationId", correlationId)
                                .fluentPut("responseMessage",
                                        ResponseMessage.messageWithSuccess(
                                                new JSONObject().fluentPut("percent", percent)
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
