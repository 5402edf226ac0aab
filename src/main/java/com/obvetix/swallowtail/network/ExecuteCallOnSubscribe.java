/*
 * Adapts one OkHttp call into an RxJava Single of ResponseMessage. It runs the call either on
 * OkHttp's dispatcher through enqueue, or blocking on the subscribing thread through execute. Both
 * paths end in handleResponse, which turns a non-2xx status or any transport or parse exception
 * into onError, and a parsed JSON envelope into onSuccess. An envelope whose code is not the
 * success code still arrives as onSuccess carrying an error message, so subscribers must inspect
 * the message rather than rely on onError.
 */
package com.obvetix.swallowtail.network;

import com.alibaba.fastjson.JSONObject;
import com.obvetix.swallowtail.common.ResponseMessage;
import com.obvetix.swallowtail.common.ReturnCode;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ExecuteCallOnSubscribe implements SingleOnSubscribe<ResponseMessage> {
    private final Call call;
    /**
     * True selects enqueue; false selects a blocking execute inside subscribe.
     */
    private final boolean isAsync;

    public ExecuteCallOnSubscribe(Call call, boolean isAsync) {
        this.call = call;
        this.isAsync = isAsync;
    }

    @Override
    public void subscribe(SingleEmitter<ResponseMessage> emitter) throws Exception {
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
            // Exceptions from execute and from handleResponse both become onError, so nothing
            // thrown escapes subscribe on this path.
            try {
                Response response = this.call.execute();
                handleResponse(response, emitter);
            } catch (Exception ex) {
                emitter.onError(ex);
            }
        }
    }

    private void handleResponse(Response response, SingleEmitter<ResponseMessage> emitter) {
        if (!response.isSuccessful()) {
            // Non-2xx codes are rejected before the body is read; the response is closed here
            // because no reader will take ownership of the body.
            emitter.onError(new Exception("Status code:" + response.code()));
            response.close();
            return;
        }

        BufferedReader reader = null;
        try {
            StringBuilder builder = new StringBuilder();
            // readLine drops line terminators, so the joined text has no newlines, which JSON
            // parsing does not need.
            reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), Charset.forName("UTF-8")));
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }

            String text = builder.toString();
            // 去除UTF-8 BOM编码
            if (text != null && text.startsWith("\ufeff")) {
                text = text.substring(1);
            }

            // getIntValue yields 0 when "code" is missing, so an envelope without it is compared
            // as code 0.
            JSONObject body = JSONObject.parseObject(text);
            if (body != null) {
                int code = body.getIntValue("code");
                if (code == ReturnCode.SUCCESS.value) {
                    emitter.onSuccess(ResponseMessage.messageWithSuccess(body.get("data")));
                } else {
                    emitter.onSuccess(ResponseMessage.messageWithError(body.getString("msg")));
                }
            }
            else {
                emitter.onSuccess(ResponseMessage.messageWithError("Empty response"));
            }
        } catch (Exception e) {
            emitter.onError(e);
        } finally {
            // Closing the reader closes the body's byte stream; a failure while closing is ignored
            // so it cannot replace the result already emitted.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
