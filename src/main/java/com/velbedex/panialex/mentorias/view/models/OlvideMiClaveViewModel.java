/*
 * Posts an email address to /recuperar-password and reports the server's answer through
 * GenericCallback.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseOk;

import okhttp3.Response;

public class OlvideMiClaveViewModel {

    static Context context;
    final static String TAG = "RegisterViewModel";

    public static void fetch(Context context, final GenericCallback callback, String email){
        // Backslashes are escaped before quotes so the added ones are not doubled; a null email is
        // sent as the text null.
        String params = "{\"email\": \"" + String.valueOf(email).replace("\\","\\\\").replace("\"","\\\"") + "\"}";
        Log.d("Debug", params);
        OlvideMiClaveViewModel.context = context;
        ApiClient.postResponse("/recuperar-password", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String body) {
                if (response.isSuccessful()) {
                    ResponseOk data = GlobalVariables.ChkResponseSuccessful(OlvideMiClaveViewModel.context,ResponseOk.class, body);

                    callback.CallbackLoaded(data, "");
                } else {
                    // Non-2xx replies still deliver data: the object ChkResponseNotSuccessful
                    // builds from the body, with an empty error string. Only a transport failure
                    // gives null data and the ProcessError message.
                    callback.CallbackLoaded(GlobalVariables.ChkResponseNotSuccessful(OlvideMiClaveViewModel.context,body),"");
                }
            }

            @Override
            public void onFailed(Exception exception) {
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(OlvideMiClaveViewModel.context, exception.getMessage()));
            }
        });
    }
}
