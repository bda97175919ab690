/*
 * Loads one user's profile from the server, keeps it in a shared static field and reports it
 * through a UserProfileCallback; getUser runs the same load from a new background thread. A reply
 * counts as a user only when it parses to an object with a non-zero id. Otherwise the body is read
 * as a ResponseOk to explain the miss, or used raw when that also fails. Non-2xx replies and
 * exceptions raised while handling the reply are shown with ShowSnackbar and passed on as the
 * error text. Exceptions thrown while starting the request are logged, shown and reported, with no
 * callback.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.google.gson.Gson;

import okhttp3.Response;

public class UserProfileViewModel {

    final static String TAG = "UserProfileViewModel";

    /**
     * Context of the latest load, read by onFailed.
     */
    static Context context;

    /**
     * Set from every successful reply, even one that turns out to have id 0, so after a miss it
     * may hold an empty or null Usuario.
     */
    public static Usuario usuario;

    public static void fetch(final Context ve_context, final UserProfileCallback callback, int ve_user_id) {

        String params = "{\"user_id\": " + String.valueOf( ve_user_id ) + "}";

        try {

            context = ve_context;
            Log.d("Debug", params);

            ApiClient.postResponse( "/usuario", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String responseStr) {
                    try {

                        if (response.isSuccessful()) {

                            final Usuario u = new Gson().fromJson(responseStr, Usuario.class);

                            usuario = u;

                            // A body that parses to nothing, or to an object with id 0, counts as
                            // no user.
                            if (u == null || u.getId() == 0) {
                                // No user came back; try to read the server message instead.
                                Log.e("Aquiiiiiiii1", "null !!!!!!!");
                                String strTempError;
                                try {
                                    final ResponseOk r = new Gson().fromJson(responseStr, ResponseOk.class);
                                    strTempError = r.getMsg();
                                }
                                catch (Exception e3) {
                                    // When the body is not a ResponseOk either, the raw body
                                    // itself becomes the error text.
                                    strTempError = responseStr;
                                    e3.printStackTrace();
                                    Crashlytics.logException(e3);
                                }
                                // The fixed prefix is followed by the server message or the raw
                                // body.
                                callback.UserProfileLoaded( null, "No se encuentra el usuario en el servidor. " + strTempError );
                            }
                            else {
                                // A negative id reaches this branch, where only a log line is
                                // written and the callback is not called.
                                if (u.getId() > 0)
                                    callback.UserProfileLoaded( usuario, "" );
                                else
                                    Log.e("Aquiiiiiiii2", "id = 0");
                            }
                        }
                        else {
                            String strError = response.toString();
                            GlobalVariables.ShowSnackbar(strError);

                            callback.UserProfileLoaded( null, strError );
                        }
                    }
                    catch(Exception e2) {
                        // An exception with message x gives "Error 47. x"; one without a message
                        // is described by its toString instead.
                        String strError = "";
                        if (e2.getMessage() != null) {
                            strError = "Error 47. " + e2.getMessage();
                        }
                        else {
                            strError = "Error. Exception is null. " + e2;
                            e2.printStackTrace();
                        }

                        Log.e("Error", strError);
                        GlobalVariables.ShowSnackbar(strError);
                        callback.UserProfileLoaded(null, strError);
                    }
                }
                @Override
                public void onFailed(Exception e) {
                    callback.UserProfileLoaded( null, GlobalVariables.ProcessError(context, e.getMessage()) );
                }
            } );

        }
        catch (Exception e) {
            Log.e("Error", e.getMessage());
            GlobalVariables.ShowSnackbar( e.getMessage() );
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Returns right after starting the thread, so the request is started from that thread rather
     * than from the caller's.
     */
    public static void getUser(final Context ve_contex, final UserProfileCallback ve_userProfileCallback, final int ve_user_id) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                UserProfileViewModel.fetch(ve_contex, ve_userProfileCallback, ve_user_id);
            }
        });
        thread.start();

    }


}
