/*
 * Fetches the proformas of one group and mentoria for the current user and keeps them in a shared
 * static array, which ProformaDetalleViewModel later indexes to build its header row. A successful
 * reply is parsed as a Proforma array. If that throws, the body is read as a ResponseOk and its
 * message is returned instead; if that also fails, the second parse error's message is returned
 * and the first error is reported to Crashlytics. Non-2xx replies yield null with an empty
 * message, and transport failures go through ProcessError.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Proforma;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import okhttp3.Response;

public class ProformasViewModel {

    /**
     * Context of the latest fetch, read by onFailed.
     */
    static Context context;
    /**
     * Left as it was when parsing fails, because it is assigned only by a successful parse.
     */
    public static Proforma[] proformas;

    public static void fetch(final Context veContex, final GenericCallback callback, int ve_grupo_id, int ve_mentoria_nro) {

        // For example, user 7, mentoria 2 and group 5 give {"user_id": 7, "mentoria_nro" : 2,
        // "grupo_id" : 5}.
        String params = "{ \"user_id\": " + String.valueOf( GlobalVariables.usuario.getId() ) +
                        ", \"mentoria_nro\" : " + String.valueOf( ve_mentoria_nro ) +
                        ", \"grupo_id\" : " + String.valueOf( ve_grupo_id ) + "}";

        context = veContex;

        ApiClient.postResponse("/proforma-users", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String responseStr) {

                if (response.isSuccessful()) {

                    try {
                        proformas = new Gson().fromJson(responseStr, Proforma[].class);
                    }
                    catch (Exception e) {
                        // The server answers with a message object instead of a list.
                        try {
                            Log.d("Debug", "try2, " + e.getMessage() );

                            ResponseOk responseOk = new Gson().fromJson(responseStr, ResponseOk.class);

                            callback.CallbackLoaded( null, responseOk.getMsg() );

                            // Returning here keeps the final callback with the array from running
                            // as well.
                            return;
                        }
                        catch (Exception err) {
                            callback.CallbackLoaded( null, err.getMessage() );
                            e.printStackTrace();
                            Crashlytics.logException(e);
                            return;
                        }
                    }

                    // Reached only after a successful array parse, with an empty error message.
                    callback.CallbackLoaded( proformas, "" );
                }
                else {
                    Log.e( toString(), response.toString() );
                    callback.CallbackLoaded( null, "" );
                }
            }
            @Override
            public void onFailed(Exception e) {
                callback.CallbackLoaded( null, GlobalVariables.ProcessError(context, e.getMessage()) );
            }
        });
    }

}
