/*
 * Sends a password change for the signed-in user to /cambiar-password and passes the outcome to a
 * GenericCallback. The result is the parsed ResponseOk, the value from ChkResponseNotSuccessful,
 * or null with an error message.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseOk;

import org.json.JSONObject;

import okhttp3.Response;

public class CambiarClaveViewModel {
    final static String TAG="CambiarClaveViewModel";
    static Context context;


    public static void fetch(Context veContext, GenericCallback callback,String clave_actual, String clave_nueva) {
        // JSONObject.quote escapes both passwords and wraps them as JSON strings, so quotes or
        // backslashes in them keep the body valid; user_id goes in unquoted as a number.
        String params = "{\"old_password\": "+JSONObject.quote(clave_actual)+", \"new_password\": "+JSONObject.quote(clave_nueva)+", \"user_id\": "+GlobalVariables.usuario.getId()+"}";

        context=veContext;
        ApiClient.postResponse("/cambiar-password", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String str) {
                if (response.isSuccessful()) {
                    ResponseOk data=GlobalVariables.ChkResponseSuccessful(context,ResponseOk.class,str);
                    callback.CallbackLoaded(data,"");
                } else {
                    // The error text argument stays empty here, so callers see the failure only
                    // through the returned object.
                    callback.CallbackLoaded(GlobalVariables.ChkResponseNotSuccessful(context,str),"");
                }
            }
            @Override
            public void onFailed(Exception e) {
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(context,e.getMessage()));
            }
        });

    }



}
