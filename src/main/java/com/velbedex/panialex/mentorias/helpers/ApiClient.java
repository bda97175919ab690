/*
 * Sends POST requests to the backend asynchronously with OkHttp and delivers each result on the
 * Android main thread through an ApiClientResponse. Both public methods build a Request against
 * getUrl() plus the endpoint and hand it to request(), which enqueues it and re-posts success or
 * failure to a main-looper Handler. The base URL depends on shared GlobalVariables state, so it
 * can change between calls.
 */
package com.velbedex.panialex.mentorias.helpers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiClient {

    /**
     * Bound to the main looper so callbacks can touch views.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());
    static final String SECRET = "";

    /**
     * Sends an empty body with the application secret header; the endpoint is concatenated
     * directly after /services, so /update-token gives the base followed by
     * /services/update-token.
     */
    public static void post(String endpoint, ApiClientResponse callback){

        getUrl();

        Request request = new Request.Builder()
                .url(getUrl() + endpoint)
                .header("x-application-secret", SECRET)
                .post(RequestBody.create(MediaType.parse("text/json; charset=utf-8"), ""))
                .build();

        request(endpoint, request, callback);
    }

    private static void request(String endpoint, Request request, ApiClientResponse callback) {
        // A new client, with its own connection pool, is built per request; connects may take 240
        // seconds and reads or writes 120.
        OkHttpClient _client = new OkHttpClient.Builder()
                .connectTimeout(240, TimeUnit.SECONDS) // connect timeout
                .writeTimeout(120, TimeUnit.SECONDS)  // write timeout
                .readTimeout(120, TimeUnit.SECONDS)   // read timeout
                .build();

        _client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {

                Log.e(getTag(),getUrl() + endpoint );
                Log.e(getTag(), String.valueOf(e.getMessage()));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(e);
                    }
                });

            }

            @Override
            public void onResponse(final Call call,final Response response) throws IOException{
                // The body is read completely here on OkHttp's background thread, since it can be
                // consumed only once; callbacks should use the body string rather than reading
                // response.body() again.
                final String body=response.body().string();

                Log.i(getTag(),getUrl() + endpoint );
                Log.i(getTag(),body);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response,body);
                    }
                });

            }
        });
    }


    public static void postResponse(final String endpoint, String post, final ApiClientResponse callback) {

        getUrl();

        Log.d("Debug", "PostResponse " +  endpoint);

        // Unlike post(), this sends the given JSON text and no secret header.
        final Request request = new Request.Builder()
                .url(getUrl() + endpoint)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), post))
                .build();

        request(endpoint, request, callback);
    }

    /**
     * Takes a class name from the current thread's stack trace as the log tag.
     */
    static String getTag(){
        return Thread.currentThread().getStackTrace()[1].getClassName();
    }

    static String getUrl(){

        // Starts from the backend.url system property or its built-in default; the company path
        // replaces it only after the first run and when non-empty, and any exception while reading
        // it keeps the default.
        String r = System.getProperty("backend.url", "http://www.backend.example") + "/services";

        try {
            if (GlobalVariables.firstTime) {
                r = System.getProperty("backend.url", "http://www.backend.example") + "/services";
            } else {
                if (GlobalVariables.getEmpresa().getPath().isEmpty()) {
                    r = System.getProperty("backend.url", "http://www.backend.example") + "/services";
                } else {
                    r = GlobalVariables.getEmpresa().getPath() + "/services";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        return r;
    }
}
