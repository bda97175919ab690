/*
 * Sends a reply to a message thread by posting the message id, the logged-in user's id, the text,
 * a file name and the device's current time to /new_mensaje_detalle. A success passes the parsed
 * ResponseOk. An error status shows the response description in a snackbar and passes a ResponseOk
 * built from it, so that result is not null. A transport failure passes null with ProcessError's
 * text.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.Response;

public class MensajeDetalleNewViewModel {
    static final String TAG="MensajeNewViewModel";

    private static Context context;

    public static void fetch(final Context viewContext, final MensajeDetalleNewCallback callback, int mensajeId, String texto,String filename){

        context=viewContext;
        // The time is formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone and
        // wrapped in quotes by hand, since that pattern produces no characters needing escape.
        String params = "{\"mensaje_id\": "+String.valueOf(mensajeId)
                    +", \"user_id\": "+String.valueOf(GlobalVariables.usuario.getId())
                    +", \"texto\": "+ JSONObject.quote(texto)
                    +", \"file_name\": "+JSONObject.quote(filename)
                    +", \"fecha\": \""+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime())+"\"}";

        // Only exceptions thrown while calling postResponse reach the catch below, which shows,
        // logs and reports them without invoking the callback.
        try {
            ApiClient.postResponse("/new_mensaje_detalle", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response resp, String body) {
                    if (resp.isSuccessful()){
                        ResponseOk responseOk = new Gson().fromJson(body, ResponseOk.class);
                        callback.CallbackMessageSend(responseOk, "");
                    } else {
                        String strError=resp.toString();
                        Log.e("Debug", strError);
                        GlobalVariables.ShowSnackbar(strError);
                        callback.CallbackMessageSend(new ResponseOk(strError), "");
                    }

                }
                @Override
                public void onFailed(Exception ex) {
                    callback.CallbackMessageSend(null, GlobalVariables.ProcessError(context,ex.getMessage()));
                }
            });

        } catch (Exception e) {
            String strError=e.getMessage();
            Log.e("MensajeNewViewModel", strError);
            GlobalVariables.ShowSnackbar(strError);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

}
