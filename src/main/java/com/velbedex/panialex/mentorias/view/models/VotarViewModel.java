/*
 * Posts a vote to /votar and reports the outcome. fetchPos and fetchNega differ only in the vote
 * letter, P or N, and in the callback type. Each wraps the caller's user id and id fragment into
 * one JSON object. Once the request is started, every outcome reaches the callback as a
 * ResponseOk: it is parsed from the body on success, or built from an error text after an HTTP
 * error, an exception or a transport failure. ve_Cabecera_Detalle and ve_pos travel unchanged to
 * the callback.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import okhttp3.Response;

public class VotarViewModel {
    final static String TAG = "VotarViewModel";
    /**
     * Both methods share this field, and each call overwrites it; the handlers read it only when
     * they run.
     */
    static Context context;

    public static void fetchPos(Context ve_context, final VotarPosCallbackViewModel callback, int ve_user_id, String ve_param2, final String ve_Cabecera_Detalle, final int ve_pos) {
        // ve_param2 must be a bare key-value fragment. With user 7 and "foro_id": 5 the body is
        // {"user_id": 7, "foro_id": 5,"voto" : "P"}.
        String params = "{\"user_id\": " + String.valueOf(ve_user_id) +
                ", " + ve_param2 + ",\"voto\" : \"P\"}";

        try {
            // The Toasts in the callbacks read this static field. It keeps the application
            // context, so a closed screen is not held by it.
            context = ve_context.getApplicationContext();
            Log.d("Debug",params);
            ApiClient.postResponse("/votar", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    try {
                        if (response.isSuccessful()) {
                            // A 2xx body is parsed into ResponseOk. An empty body makes Gson
                            // return null, which is passed on as is. A body Gson cannot parse
                            // throws into the catch below.
                            ResponseOk data = new Gson().fromJson(body, ResponseOk.class);
                            callback.CallbackVotarPosLoaded(data, ve_Cabecera_Detalle, ve_pos);
                        } else {
                            // For a non-2xx status the text is the Response's toString, which
                            // carries the code and URL, not the body.
                            String strError = response.toString();
                            Log.e(toString(),strError);
                            Toast.makeText(context,strError,Toast.LENGTH_LONG).show();
                            callback.CallbackVotarPosLoaded(new ResponseOk(strError), ve_Cabecera_Detalle, ve_pos);

                        }
                    } catch (Exception e) {
                        // The error reaches the callback as a ResponseOk too.
                        GlobalVariables.ShowSnackbar(e.getMessage());
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        callback.CallbackVotarPosLoaded(new ResponseOk(e.getMessage()), ve_Cabecera_Detalle, ve_pos);
                    }
                }
                @Override
                public void onFailed(Exception exception) {
                    // String.valueOf turns a null message into the text "null", so the Toast and
                    // ResponseOk never receive a null string.
                    String strError = String.valueOf(exception.getMessage());
                    Log.e(toString(),strError);
                    Toast.makeText(context,strError,Toast.LENGTH_LONG).show();
                    callback.CallbackVotarPosLoaded(new ResponseOk(strError), ve_Cabecera_Detalle, ve_pos);
                }
            });
        } catch (Exception e)
        {
            // This block is reached only if the request cannot be started, for example when
            // ve_context is null. In that case the callback is never called.
            GlobalVariables.ShowSnackbar(e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
    public static void fetchNega(Context ve_context, final VotarNegaCallbackViewModel callback, int ve_user_id, String ve_param2, final String ve_Cabecera_Detalle, final int ve_pos) {
        // This works like fetchPos but sends vote "N": user 7 and "foro_id": 5 give {"user_id": 7,
        // "foro_id": 5,"voto" : "N"}.
        String params = "{\"user_id\": " + String.valueOf(ve_user_id) +
                ", " + ve_param2 + ",\"voto\" : \"N\"}";

        try {
            context = ve_context.getApplicationContext();
            Log.d("Debug",params);
            ApiClient.postResponse("/votar", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    try {
                        if (response.isSuccessful()) {
                            // As in fetchPos, an empty body reaches the callback as null, and a
                            // body that cannot be parsed goes to the catch.
                            ResponseOk data = new Gson().fromJson(body, ResponseOk.class);
                            callback.CallbackVotarNegaLoaded(data, ve_Cabecera_Detalle, ve_pos);
                        } else {
                            String strError = response.toString();
                            Log.e(toString(),strError);
                            Toast.makeText(context,strError,Toast.LENGTH_LONG).show();
                            callback.CallbackVotarNegaLoaded(new ResponseOk(strError), ve_Cabecera_Detalle, ve_pos);

                        }
                    } catch (Exception e) {
                        // As in fetchPos, the error reaches the callback as a ResponseOk.
                        GlobalVariables.ShowSnackbar(e.getMessage());
                        Crashlytics.logException(e);
                        callback.CallbackVotarNegaLoaded(new ResponseOk(e.getMessage()), ve_Cabecera_Detalle, ve_pos);
                    }
                }
                @Override
                public void onFailed(Exception exception) {
                    // A null message becomes "null" here, as in fetchPos.
                    String strError = String.valueOf(exception.getMessage());
                    Log.e(toString(),strError);
                    Toast.makeText(context,strError,Toast.LENGTH_LONG).show();
                    callback.CallbackVotarNegaLoaded(new ResponseOk(strError), ve_Cabecera_Detalle, ve_pos);

                }
            });
        } catch (Exception e)
        {
            // As in fetchPos, the callback is not called when this outer block catches.
            GlobalVariables.ShowSnackbar(e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
