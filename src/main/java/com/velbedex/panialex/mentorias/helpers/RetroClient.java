package com.velbedex.panialex.mentorias.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for the multipart calls of ApiService. It is built on every call, on the
 * same base URL ApiClient uses at that moment, because the empresa can change.
 */
public class RetroClient {

    static final Handler handler = new Handler(Looper.getMainLooper());

    private static Retrofit getRetrofitInstance() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(240, TimeUnit.SECONDS) // connect timeout
                .writeTimeout(120, TimeUnit.SECONDS)  // write timeout
                .readTimeout(120, TimeUnit.SECONDS)   // read timeout
                .build();

        return new Retrofit.Builder()
                .baseUrl(ApiClient.getUrl() + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // The callbacks touch the views, so they run on the main thread, as Retrofit's
                // Android platform does by itself.
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable r) {
                        handler.post(r);
                    }
                })
                .build();
    }

    public static ApiService getApiService() {
        return getRetrofitInstance().create(ApiService.class);
    }
}
