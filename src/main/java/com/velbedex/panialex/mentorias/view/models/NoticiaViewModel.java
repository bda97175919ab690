/*
 * Loads one news item by id for the signed-in user from /noticia and keeps it in the static
 * noticia field before handing it to the caller through GenericCallback. Only transport failures
 * carry an error string, built by ProcessError with the stored context.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Noticia;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import okhttp3.Response;

public class NoticiaViewModel {

    static Context context;
    public static Noticia noticia;
    final static String TAG = "RegisterViewModel";

    public static void fetch(Context context, final GenericCallback callback, int noticiaId){
        // Both ids are sent as bare JSON numbers.
        String params = "{\"noticia_id\": " + String.valueOf(noticiaId) + ", " +
                "\"user_id\": " + String.valueOf(GlobalVariables.usuario.getId()) + "}";
        try {
            // Set before the request starts because onFailed reads it when it runs.
            NoticiaViewModel.context = context;
            Log.d("Debug", params);
            ApiClient.postResponse("/noticia", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    // Parse errors in a 2xx body are caught here. They are shown and reach the
                    // caller as a non-2xx reply does.
                    try {
                        if (response.isSuccessful()) {
                            // The field is replaced only by a 2xx reply that parses; otherwise it
                            // keeps the previous item.
                            noticia = new Gson().fromJson(body, Noticia.class);
                            callback.CallbackLoaded(noticia, "");
                        } else {
                            // Non-2xx replies show the response text and reach the caller as
                            // null data, with no second message.
                            String strError = response.toString();
                            Log.e(toString(), strError);
                            GlobalVariables.ShowSnackbar(strError);
                            callback.CallbackLoaded(null, "");
                        }
                    }catch(Exception e){
                        Log.d("Debug", e.getMessage());
                        GlobalVariables.ShowSnackbar(e.getMessage());
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        callback.CallbackLoaded(null, "");
                    }
                }

                @Override
                public void onFailed(Exception exception) {
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(NoticiaViewModel.context, exception.getMessage()));
                }
            });
        }catch(Exception e){
            // Exceptions thrown while starting the request are shown and reported, but the
            // callback is not called.
            GlobalVariables.ShowSnackbar(e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
