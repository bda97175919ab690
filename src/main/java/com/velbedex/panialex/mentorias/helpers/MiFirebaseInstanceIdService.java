/*
 * Keeps the Firebase messaging token in GlobalVariables and, when GlobalVariables.usuario has a
 * positive id, sends it to the backend's update-token service with that id. Results are only
 * logged.
 */
package com.velbedex.panialex.mentorias.helpers;

import android.content.Context;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import okhttp3.Response;

public class MiFirebaseInstanceIdService extends FirebaseInstanceIdService {
    public static final String TAG = "FirebaseService";
    Context context;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        GlobalVariables.token = FirebaseInstanceId.getInstance().getToken();

        // With an id of 0 or less the token is only stored, not sent.
        if(GlobalVariables.usuario.getId() > 0)
            enviarTokenAlServidor(GlobalVariables.token);

        Log.d(TAG, "Token refreshed");
    }

    private void enviarTokenAlServidor(String token){

        // Builds the JSON body by concatenation; user_id goes as a number, fb_token as a string.
        String post = "{\"fb_token\": \"" + token + "\", \"user_id\":" + GlobalVariables.usuario.getId() + "}";

        Log.d("Debug", "update-token user_id " + GlobalVariables.usuario.getId());

        if(GlobalVariables.context != null)
            context = GlobalVariables.context;

        // ApiClient delivers both callbacks on the main thread; a non-2xx reply arrives through
        // onSuccess, so it is checked there.
        ApiClient.postResponse("/update-token", post, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String rawJsonResponse) {
                if (response.isSuccessful())
                    Log.i("enviarTokenAlServidor", "Successful" + response.toString());
                else
                    Log.e("enviarTokenAlServidor", response.toString());

            }

            @Override
            public void onFailed(Exception exception) {
                Log.e("enviarTokenAlServidor",String.valueOf(exception.getMessage()));
            }
        });
    }
}
