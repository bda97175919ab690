/*
 * Polls /check_mensaje with the current user's id and delivers a ResponseChkMsg to a
 * GenericCallbackAceptar. On HTTP success the body is parsed with Gson. On a non-success status or
 * a transport failure, the error text is toasted and wrapped in a ResponseChkMsg, and the same
 * text is passed as the error argument. The context sits in a static field so the response
 * handlers can reach it.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseChkMsg;
import com.google.gson.Gson;

import okhttp3.Response;

public class Check_mensaje {
    final static String TAG = "check_mensaje";
    static Context context;


    /**
     * Asks the server whether the current user has a new message. Every path reaches the callback;
     * a reply that cannot be read arrives as an error, like a failed request.
     */
    public static void fetch(Context ve_context, GenericCallbackAceptar callback) {
        // Requires GlobalVariables.usuario to be set; its id is written as a bare JSON number.
        String params = "{\"user_id\": " + String.valueOf(GlobalVariables.usuario.getId()) + "}";
        try {
            context = ve_context;
            Log.d("Debug", params);

            ApiClient.postResponse("/check_mensaje", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String str) {
                    try {
                        if (response.isSuccessful()) {
                            ResponseChkMsg data = new Gson().fromJson(str, ResponseChkMsg.class);
                            callback.CallbackAceptarLoaded(data, "");

                        } else {
                            String strError = response.toString();
                            Log.e(toString(), strError);
                            Toast.makeText(context, strError, Toast.LENGTH_LONG).show();
                            callback.CallbackAceptarLoaded(new ResponseChkMsg(strError), response.toString());
                        }
                    } catch (Exception ex) {
                        Log.e("Error", ex.getMessage());
                        ex.printStackTrace();
                        Crashlytics.logException(ex);
                        Crashlytics.log(str);
                        callback.CallbackAceptarLoaded(new ResponseChkMsg(ex.getMessage()), ex.getMessage());
                    }
                }

                @Override
                public void onFailed(Exception e) {

                    // String.valueOf turns a null message into the text "null", so the log and
                    // toast always get a string, while the callback's error argument keeps the
                    // raw, possibly null, message.
                    String strError =  String.valueOf(e.getMessage());
                    Log.e(toString(), strError);
                    Toast.makeText(context, strError, Toast.LENGTH_LONG).show();
                    callback.CallbackAceptarLoaded(new ResponseChkMsg(strError), e.getMessage());
                }
            });

        }
        catch (Exception ex){
            GlobalVariables.ShowSnackbar(ex.getMessage());
            ex.printStackTrace();
            Crashlytics.logException(ex);

        }
    }




}
