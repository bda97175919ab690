/*
 * Sends two kinds of POST request for the signed-in user: a new message to /new_mensaje and a
 * meeting request to /new_agenda. Each method builds its JSON body by hand from the current user's
 * id, the recipient, the escaped title and text, and the device's current time. It then reports
 * the outcome through GenericCallback from the ApiClient response handler. The context passed in
 * is kept in a static field so the handler can hand it to GlobalVariables.ProcessError when the
 * request fails.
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

import okhttp3.Response;

public class MensajeNewViewModel {

    final static String TAG = "MensajeNewViewModel";
    /**
     * Both methods overwrite this on every call, and the failure handlers read it only when they
     * run, so they see the context of the latest call to either method.
     */
    private static Context context;

    public static void fetch(final Context context, final GenericCallback callback, int toUserId, String titulo, String texto, String filename, int adminId){
        MensajeNewViewModel.context = context;
        // Backslashes are escaped before quotes and newlines so that the backslashes added by the
        // later replaces are not doubled; a title of a"b becomes a\"b in the JSON. The timestamp
        // is the device's current time in its default time zone, and adminId goes out as a bare
        // number.
        String params = "{\"from_user_id\": " + String.valueOf(GlobalVariables.usuario.getId()) + "," +
                "\"to_user_id\": " + String.valueOf(toUserId) + "," +
                "\"titulo\": \"" + titulo.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n") + "\"," +
                "\"texto\": \"" + texto.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n")  + "\"," +
                "\"fecha\": \"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + "\"," +
                "\"admin_id\": " + String.valueOf(adminId) + "}";

        try {
            ApiClient.postResponse("/new_mensaje", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    // A 2xx body is parsed straight into ResponseOk with Gson and delivered with
                    // an empty error string.
                    if (response.isSuccessful()) {
                        ResponseOk responseOk = new Gson().fromJson(body, ResponseOk.class);
                        callback.CallbackLoaded(responseOk, "");
                    } else {
                        // For other status codes the caller still gets a non-null ResponseOk built
                        // from the response's text, plus an empty error string; only a transport
                        // failure yields null data.
                        String strError = response.toString();
                        Log.e(toString(), strError);
                        GlobalVariables.ShowSnackbar(strError);
                        callback.CallbackLoaded(new ResponseOk(strError), "");
                    }
                }

                @Override
                public void onFailed(Exception exception) {
                    // Transport failures pass null data and the message prepared by ProcessError.
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(MensajeNewViewModel.context, exception.getMessage()));
                }
            });
        }catch(Exception e){
            // Exceptions thrown while starting the request are logged, shown in a snackbar and
            // sent to Crashlytics; the callback is not invoked on this path.
            String strError = e.getMessage();
            Log.e(TAG, strError);
            GlobalVariables.ShowSnackbar(strError);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /*****
     * El parametro fechaReunion se debe pasar con el siguiente formato
     * yyyy-MM-dd HH:mm:ss
     * **/

    public static void solicitudReunion(final Context context, final GenericCallback callback, int toUserId, String titulo, String texto, String fechaReunion){
        MensajeNewViewModel.context = context;
        // Same body as fetch, except that fecha_reunion is inserted as given, without escaping,
        // and no admin_id is sent.
        String params = "{\"from_user_id\": " + String.valueOf(GlobalVariables.usuario.getId()) + "," +
                "\"to_user_id\": " + String.valueOf(toUserId) + "," +
                "\"titulo\": \"" + titulo.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n") + "\"," +
                "\"texto\": \"" + texto.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n")  + "\"," +
                "\"fecha_reunion\": \"" + fechaReunion + "\"," +
                "\"fecha\": \"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()) + "\"}";

        try {
            // The reply is handled exactly as in fetch, only against /new_agenda.
            ApiClient.postResponse("/new_agenda", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    if (response.isSuccessful()) {
                        ResponseOk responseOk = new Gson().fromJson(body, ResponseOk.class);
                        callback.CallbackLoaded(responseOk, "");
                    } else {
                        String strError = response.toString();
                        Log.e(toString(), strError);
                        GlobalVariables.ShowSnackbar(strError);
                        callback.CallbackLoaded(new ResponseOk(strError), "");
                    }
                }

                @Override
                public void onFailed(Exception exception) {
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(MensajeNewViewModel.context, exception.getMessage()));
                }
            });
        }catch(Exception e){
            String strError = e.getMessage();
            Log.e(TAG, strError);
            GlobalVariables.ShowSnackbar(strError);
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
