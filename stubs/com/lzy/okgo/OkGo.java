package com.lzy.okgo;

import android.app.Application;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Small replacement for OkGo (not served): holds the OkHttpClient and retry count the app sets
 * and runs the app's requests through them.
 */
public class OkGo {

    private static final OkGo INSTANCE = new OkGo();

    private OkHttpClient okHttpClient = new OkHttpClient();
    private int retryCount;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public OkGo init(Application app) {
        return this;
    }

    public OkGo setOkHttpClient(OkHttpClient client) {
        okHttpClient = client;
        return this;
    }

    public OkGo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /**
     * Runs the request once, then again up to the retry count while it fails.
     */
    public Response execute(Request request) throws IOException {
        IOException failure = null;
        for (int i = 0; i <= retryCount; i++) {
            try {
                return okHttpClient.newCall(request).execute();
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
