package com.renmemex.stickerlib.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /** The sticker server's address comes from this system property (the stand-in in stubs/stickerserver). */
    public static final String SERVER_URL_PROPERTY = "sticker.server.url";
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL))
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks run on the main thread, as the callers expect.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
