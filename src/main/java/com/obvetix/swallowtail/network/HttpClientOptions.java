/*
 * Holds timeouts in seconds for an OkHttp client and forwards each value to one
 * OkHttpClient.Builder as soon as its setter runs, so a client built afterwards carries them.
 * NetworkService creates one per request from a JSON map through fastjson's toJavaObject. It then
 * adds interceptors to getBuilder and calls build on that builder itself.
 */
package com.obvetix.swallowtail.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientOptions {
    long connectTimeout; // 连接超时时长x秒
    long readTimeout;// 读取超时时长x秒
    long writeTimeout;// 写入超时时长x秒

    /**
     * Created in the constructor; any timeout whose setter never runs keeps OkHttp's default.
     */
    OkHttpClient.Builder builder;

    public HttpClientOptions() {
        builder = new OkHttpClient.Builder();
    }

    public OkHttpClient build() {
        return builder.build();
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        builder.connectTimeout(this.connectTimeout, TimeUnit.SECONDS);
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
        builder.readTimeout(this.readTimeout, TimeUnit.SECONDS);
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
        builder.writeTimeout(this.writeTimeout, TimeUnit.SECONDS);
    }

    public OkHttpClient.Builder getBuilder() {
        return this.builder;
    }
}
