/*
 * Sends the edited profile held in a Usuario to the server and passes the decoded ResponseOk, or
 * null and an error text, to a UserProfileCallback. Text fields go through quote so they are
 * escaped as JSON strings, while the user, department and city ids are written as bare numbers. A
 * non-2xx reply is shown with GlobalVariables.ShowSnackbar before the callback runs, and so is any
 * exception raised while handling the reply. Exceptions thrown while starting the request are
 * shown and reported to Crashlytics, but the callback is not called for them.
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

public class UserProfileUpdate {

    final static String TAG = "UserProfileViewModel";

    /**
     * Context of the latest update, read by onFailed.
     */
    static Context context;

    // Encodes a value as a JSON string literal, escaping quotes and control characters.
    private static String quote(Object value) {
        return new Gson().toJson(String.valueOf(value));
    }

    public static void fetch(final Context ve_context, final UserProfileCallback callback, Usuario ve_usuario) {

        // quote goes through String.valueOf, so a null field is sent as the string "null"; for
        // example, a missing Skype name becomes "skype" : "null", while department 3 appears as
        // "departamento_id": 3.
        String params = "{" +
                "\"user_id\": " + String.valueOf( ve_usuario.getId() ) +
                ", \"nombre\" : " + quote(ve_usuario.getNombre()) +
                ", \"apellido\" : " + quote(ve_usuario.getApellido()) +
                ", \"cedula\" : " + quote(ve_usuario.getCedula()) +
                ", \"f_nacimiento\" : " + quote(ve_usuario.getF_nacimiento()) +
                ", \"celular\" : " + quote(ve_usuario.getCelular()) +
                ", \"telefono\" : " + quote(ve_usuario.getTelefono()) +
                ", \"direccion\" : " + quote(ve_usuario.getDireccion()) +
                ", \"historia\" : " + quote(ve_usuario.getHistoria()) +
                ", \"departamento_id\": " + String.valueOf( ve_usuario.getDepartamento_id() ) +
                ", \"ciudad_id\": " + String.valueOf( ve_usuario.getCiudad_id() ) +
                ", \"img_perfil\" : " + quote(ve_usuario.getImg_perfil()) +
                ", \"skype\" : " + quote(ve_usuario.getSkype()) +
                ", \"facebook\" : " + quote(ve_usuario.getFacebook()) +
                ", \"twitter\" : " + quote(ve_usuario.getTwitter()) +
                ", \"google\" : " + quote(ve_usuario.getGoogle()) +
                ", \"linkedin\" : " + quote(ve_usuario.getLinkedin()) +
                ", \"instagram\" : " + quote(ve_usuario.getInstagram()) +

                "}";

        try {

            context = ve_context;
            // The full request body, including every profile field, is written to the debug log.
            Log.d("Debug", params);

            ApiClient.postResponse( "/update-perfil", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String responseStr) {
                    try {

                        if (response.isSuccessful()) {

                            // The body is decoded as a ResponseOk and passed on with an empty
                            // error.
                            final ResponseOk data = new Gson().fromJson(responseStr, ResponseOk.class);
                            callback.UserProfileLoaded( data, "" );

                        }
                        else {
                            String strError = response.toString();
                            Log.e(toString(), strError );

                            GlobalVariables.ShowSnackbar( strError );

                            callback.UserProfileLoaded( null, strError );
                        }
                    }
                    catch(Exception e1) {
                        // Parse errors and errors thrown by the callback both land here, so the
                        // callback receives the exception message, which may be null.
                        GlobalVariables.ShowSnackbar(e1.getMessage());
                        e1.printStackTrace();
                        Crashlytics.logException(e1);
                        callback.UserProfileLoaded( null, e1.getMessage() );
                    }

                }
                @Override
                public void onFailed(Exception e) {
                    callback.UserProfileLoaded( null, GlobalVariables.ProcessError(context, e.getMessage()) );
                }
            } );

        }
        catch (Exception e) {
            GlobalVariables.ShowSnackbar( e.getMessage() );
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }



}
