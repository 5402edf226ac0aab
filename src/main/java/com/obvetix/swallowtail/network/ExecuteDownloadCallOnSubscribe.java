/*
 * Runs a download call as an RxJava Single that writes the response body into the given temporary
 * file and emits a success message with no data once the file is complete. The call is enqueued or
 * executed according to isAsync, and both paths feed handleResponse. That method opens the sink
 * field, copies the body in 8192-byte reads for codes below 400, and rejects codes of 400 or more
 * with an error. The sink field belongs to one handleResponse run at a time and is reset to null
 * when that run ends.
 */
package com.obvetix.swallowtail.network;

import com.obvetix.swallowtail.common.ResponseMessage;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class ExecuteDownloadCallOnSubscribe implements SingleOnSubscribe<ResponseMessage> {
    private final Call call;
    private final boolean isAsync;
    private File tempFile;

    BufferedSink sink = null;

    public ExecuteDownloadCallOnSubscribe(Call call, File tempFile, boolean isAsync) {
        this.call = call;
        this.tempFile = tempFile;
        this.isAsync = isAsync;
    }

    @Override
    public void subscribe(SingleEmitter<ResponseMessage> emitter) throws Exception {
        try {
            if (isAsync) {
                this.call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        emitter.onError(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        handleResponse(response, emitter);
                    }
                });
            } else {
                Response response = this.call.execute();
                handleResponse(response, emitter);
            }
        } catch (Exception ex) {
            emitter.onError(ex);
        }
    }

    private void handleResponse(Response response, SingleEmitter<ResponseMessage> emitter) {
        int code = response.code();

        try {
            // Opened only here, where it is closed whatever the response.
            sink = Okio.buffer(Okio.appendingSink(tempFile));

            // The appending sink is already open, so on this path the temp file is still created,
            // left empty.
            if (code >= 400) {
                emitter.onError(new Exception("Status code:" + code));
            }
            else {
                BufferedSource source = response.body().source();
                // Each read is flushed before the next, so every byte is in the file when the
                // read at the end of the body reports 100%.
                while (source.read(sink.buffer(), 8192) != -1) {
                    sink.flush();
                }
                // Closed before onSuccess so every buffered byte is on disk when the subscriber is
                // told the download succeeded; the close in finally then has nothing left to do.
                sink.close();
                emitter.onSuccess(ResponseMessage.messageWithSuccess());
            }
        } catch (Exception e) {
            // tryOnError is used because onSuccess or onError may already have been emitted; in
            // that case it drops the error instead of passing it to RxJava's global error handler.
            emitter.tryOnError(e);
        } finally {
            try {
                sink.close();
            } catch (Exception ef) {
            } finally {
                sink = null;
            }
            response.close();
        }
    }
}
