/*
 * Loads the proforma groups for the current user into a shared static array and hands them to the
 * callback. A successful reply is parsed as a ProformaGrupo array. If that parse throws, the body
 * is read as a ResponseOk so that the server's message reaches the caller instead. When both
 * parses fail, the two exception messages are joined and sent to ProcessError and to the callback,
 * and the first exception is reported to Crashlytics. A non-2xx reply yields null with an empty
 * message.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ProformaGrupo;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import okhttp3.Response;

public class ProformasGruposViewModel {

    /**
     * Context of the latest fetch, read by both the error path and onFailed.
     */
    static Context context;
    /**
     * Assigned only when a successful reply parses as an array.
     */
    public static ProformaGrupo[] proformaGrupos;

    public static void fetch(final Context veContex, final GenericCallback callback) {

        String params = "{ \"user_id\": " + String.valueOf( GlobalVariables.usuario.getId() ) + "}";

        context = veContex;

        ApiClient.postResponse("/proforma-grupos", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String responseStr) {

                try {
                    if (response.isSuccessful()) {
                        proformaGrupos = new Gson().fromJson(responseStr, ProformaGrupo[].class);
                        callback.CallbackLoaded(proformaGrupos, "");
                    } else {
                        Log.e(toString(), response.toString());
                        callback.CallbackLoaded(null, "");
                    }
                }
                catch (Exception e) {
                    // A body holding a single message object cannot be read as an array, so it is
                    // read as a ResponseOk here.
                    try {
                        ResponseOk resp = new Gson().fromJson(responseStr, ResponseOk.class);
                        callback.CallbackLoaded( null, resp.getMsg() );
                    }
                    catch (Exception e2) {
                        // For example, messages "A" and "B" become "A. B".
                        String errorMsg = e.getMessage() + ". " + e2.getMessage();
                        GlobalVariables.ProcessError(context, errorMsg);
                        callback.CallbackLoaded( null, errorMsg );
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }

            }
            @Override
            public void onFailed(Exception e) {
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(context, e.getMessage()) );
            }
        });
    }

}
