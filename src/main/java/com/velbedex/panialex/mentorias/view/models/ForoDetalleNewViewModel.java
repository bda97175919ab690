/*
 * Posts a new message to a forum at /nuevo_foro_detalle for the current user and reports the
 * server's ResponseOk to a GenericCallback.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import org.json.JSONObject;

import okhttp3.Response;

public class ForoDetalleNewViewModel {
    static Context context;

    public static void fetch(Context veContext, GenericCallback callback, String veMensaje, int veIdForo) {
        //{"user_id": 7, "foro_id": 1,"texto": "Hola este es un foro de prueba"}
        String params = "{\"user_id\": " + String.valueOf(GlobalVariables.usuario.getId()) + ", \"texto\": "+JSONObject.quote(veMensaje)+", \"foro_id\": " + String.valueOf(veIdForo)+"}";

        context = veContext;
        ApiClient.postResponse("/nuevo_foro_detalle", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String str) {
                if (response.isSuccessful()) {
                    ResponseOk responseOk = new Gson().fromJson(str, ResponseOk.class);
                    callback.CallbackLoaded(responseOk, "");
                } else {
                    Log.e(toString(), response.toString());
                    // An HTTP error still arrives as a ResponseOk holding the response text, with
                    // an empty error string, so only a transport failure gives a null result.
                    callback.CallbackLoaded(new ResponseOk(response.toString()), "");
                }
            }

            @Override
            public void onFailed(Exception e) {
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(context, e.getMessage()));
            }
        });
    }
}
