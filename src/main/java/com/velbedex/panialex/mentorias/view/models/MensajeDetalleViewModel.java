/*
 * Loads a message thread and sets its estado_reunion value. fetch posts the user and message ids
 * to /mensaje_detalle, parses the replies, puts the original message from
 * MensajesViewModel.mensajes at index 0, stores the list in the static mensajeDetalless and passes
 * it on. agendaAceptar and agendaRechazar post the message id to /estado_agenda with "A" or "R"
 * and report to their own callback types. All three share the static context, so onFailed formats
 * errors with the latest call's context. Error statuses pass a ResponseOk holding the response
 * text rather than null.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.MensajeDetalle;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import okhttp3.Response;

public class MensajeDetalleViewModel {

    private static Context context;

    /**
     * In this class it is set only by a successful fetch, and it then includes the head entry.
     */
    public static List<MensajeDetalle> mensajeDetalless;

    public static void fetch(final Context   viewContext, final GenericCallback callback, int mensajeId, int mensajePos){
        context=viewContext;

        // GlobalVariables.usuario must be set; this line runs before the try, so a failure here
        // reaches the caller.
        String params = "{\"user_id\": "+String.valueOf(GlobalVariables.usuario.getId())+",\"mensaje_id\":"+String.valueOf(mensajeId)+"}";
        try {
            ApiClient.postResponse("/mensaje_detalle", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response resp, String body) {
                    try {
                        if (resp.isSuccessful()){
                            // The TypeToken gives Gson the generic List type, and Gson builds a
                            // resizable list, which the insert at index 0 needs. mensajePos must
                            // index MensajesViewModel.mensajes. With 2 replies the callback gets 3
                            // entries.
                            mensajeDetalless = new Gson().fromJson(body, new TypeToken<List<MensajeDetalle>>(){}.getType());

                            // the original message heads the list of replies
                            mensajeDetalless.add(0,new MensajeDetalle(MensajesViewModel.mensajes[mensajePos].getId()
                                    ,MensajesViewModel.mensajes[mensajePos].getFrom_user_id()
                                    ,MensajesViewModel.mensajes[mensajePos].getFecha()
                                    ,MensajesViewModel.mensajes[mensajePos].getTexto()
                                    ,""
                                    ,0
                                    ,MensajesViewModel.mensajes[mensajePos].getSolicitud_recunion()
                                    ,MensajesViewModel.mensajes[mensajePos].getEstadoReunion()
                                    ,MensajesViewModel.mensajes[mensajePos].getTitulo()));


                            callback.CallbackLoaded(mensajeDetalless, "");
                        } else {
                            String strError=resp.toString();
                            Log.e(this.toString(), strError);
                            GlobalVariables.ShowSnackbar(strError);
                            // The result is a ResponseOk, not null, so a caller must check the
                            // object's type to tell it from the list.
                            callback.CallbackLoaded(new ResponseOk(strError), "");
                        }
                    } catch (Exception e) {
                        // Reached when parsing fails, when the body parses to null, or when
                        // mensajePos is out of range; the failure still reaches the callback as a
                        // ResponseOk holding the exception message.
                        GlobalVariables.ShowSnackbar(e.getMessage());
                        MainBackActivity.ShowToolbarProfile(0);
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        callback.CallbackLoaded(new ResponseOk(e.getMessage()), "");
                    }

                }
                @Override
                public void onFailed(Exception ex) {
                    // For fetch, null arrives only here; every other branch passes a non-null
                    // object.
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(context,ex.getMessage()));
                }
            });

        } catch (Exception e) {
            // Catches exceptions from postResponse itself; the callback is not invoked on this
            // path.
            GlobalVariables.ShowSnackbar(e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);

        }

    }
    /**
     * Sets estado_reunion to "A" for the message and reports through CallbackAceptarLoaded.
     */
    public static void agendaAceptar(final Context   viewContext, final GenericCallbackAceptar callback, int mensajeId){
        context=viewContext;

        // mensajeId 42 gives {"mensaje_id":42,"estado_reunion": "A"}.
        String params = "{"+
                "\"mensaje_id\":"+String.valueOf(mensajeId)+","+
                "\"estado_reunion\": \"A\""+
                "}";
        try {
            ApiClient.postResponse("/estado_agenda", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response resp, String body) {
                    try {
                        if (resp.isSuccessful()){
                            ResponseOk responseOk= new Gson().fromJson(body, ResponseOk.class);
                            // A 2xx body counts as success only when msg equals "ok" exactly;
                            // otherwise the result is null and the server's msg becomes the
                            // message. A null msg throws here and lands in the catch below.
                            if (!responseOk.getMsg().equals("ok")){
                                callback.CallbackAceptarLoaded(null, responseOk.getMsg());
                            } else {
                                callback.CallbackAceptarLoaded(responseOk, "");
                            }
                        } else {
                            String strError=resp.toString();
                            Log.e(this.toString(), strError);
                            GlobalVariables.ShowSnackbar(strError);
                            // Unlike the msg check above, an error status yields a non-null
                            // ResponseOk and an empty message.
                            callback.CallbackAceptarLoaded(new ResponseOk(strError), "");
                        }
                    } catch (Exception e) {
                        // This catch does not invoke the callback, so the caller receives no
                        // result when the body cannot be handled.
                        GlobalVariables.ShowSnackbar(e.getMessage());
                        MainBackActivity.ShowToolbarProfile(0);
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }
                @Override
                public void onFailed(Exception ex) {
                    callback.CallbackAceptarLoaded(null, GlobalVariables.ProcessError(context,ex.getMessage()));
                }
            });

        } catch (Exception e) {
            GlobalVariables.ShowSnackbar(e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);

        }

    }
    /**
     * Follows the same flow as agendaAceptar with "R" and CallbackRechazarLoaded. The msg must
     * equal "ok", an error status gives a ResponseOk, and an exception in onSuccess produces no
     * callback.
     */
    public static void agendaRechazar(final Context   viewContext, final GenericCallbackRechazar callback, int mensajeId){
        context=viewContext;

        String params = "{"+
                "\"mensaje_id\":"+String.valueOf(mensajeId)+","+
                "\"estado_reunion\": \"R\""+
                "}";
        try {
            ApiClient.postResponse("/estado_agenda", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response resp, String body) {
                    try {
                        if (resp.isSuccessful()){
                            ResponseOk responseOk= new Gson().fromJson(body, ResponseOk.class);
                            if (!responseOk.getMsg().equals("ok")){
                                callback.CallbackRechazarLoaded(null, responseOk.getMsg());
                            } else {
                                callback.CallbackRechazarLoaded(responseOk, "");
                            }
                        } else {
                            String strError=resp.toString();
                            Log.e(this.toString(), strError);
                            GlobalVariables.ShowSnackbar(strError);
                            callback.CallbackRechazarLoaded(new ResponseOk(strError), "");
                        }
                    } catch (Exception e) {
                        GlobalVariables.ShowSnackbar(e.getMessage());
                        MainBackActivity.ShowToolbarProfile(0);
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }
                @Override
                public void onFailed(Exception ex) {
                    // On transport failure the callback gets null with ProcessError's text,
                    // formatted with the shared context.
                    callback.CallbackRechazarLoaded(null, GlobalVariables.ProcessError(context,ex.getMessage()));
                }
            });

        } catch (Exception e) {
            GlobalVariables.ShowSnackbar(e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);

        }

    }
}
