/*
 * Signs a user in by posting the email, the password and a token under fb_token to /login. The
 * callback gets the ResponseLogin from ChkResponseSuccessful. On failure it gets null with an
 * error text, taken from ChkResponseNotSuccessful's message or from ProcessError when the request
 * itself fails.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseLogin;

import org.json.JSONObject;

import okhttp3.Response;

public class LoginViewModel {
    static final String TAG = "RegisterViewModel";
    static Context context;

    public static void fetch(final Context viewContext, final GenericCallback callback, String email, String password, String token){
            // JSONObject.quote escapes each value, so a password containing a quote or backslash
            // still yields valid JSON.
            String params = "{\"email\": "+JSONObject.quote(email)+", \"password\": "+JSONObject.quote(password)+", \"fb_token\": "+JSONObject.quote(token)+"}";
            // The field is static, so onFailed uses the context of the most recent login call.
            context = viewContext;
            ApiClient.postResponse("/login", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String body) {
                // A success passes the parsed login response. A non-success status passes
                // ChkResponseNotSuccessful's message as the error.
                if (response.isSuccessful()) {
                    ResponseLogin data = GlobalVariables.ChkResponseSuccessful(context, ResponseLogin.class, body);
                    callback.CallbackLoaded(data, "");
                }
                else {
                    callback.CallbackLoaded(null, GlobalVariables.ChkResponseNotSuccessful(context, body).getMsg());
                }
            }
            @Override
            public void onFailed(Exception ex) {
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(context,ex.getMessage()));
            }
        });
    };
}
