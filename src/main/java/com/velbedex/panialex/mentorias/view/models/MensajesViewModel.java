/*
 * Fetches a user's messages from /mensajes, filters them locally, and deletes one through
 * /borrar_mensaje. fetch keeps the parsed array in both mensajes and mensajesVirgin. search reads
 * only mensajesVirgin and grows its result by one element per match with mensajesAdd. The context
 * of the latest fetch or deleteMsg call is stored statically for the response handlers, which
 * report through GenericCallback.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Mensaje;
import com.velbedex.panialex.mentorias.models.ResponseOk;

import okhttp3.Response;

public class MensajesViewModel {

    public static Mensaje[] mensajes;
    public static Mensaje[] mensajesVirgin;
    private static Context context;

    public static void fetch(final Context context, final GenericCallback callback, int userId){
        MensajesViewModel.context = context;
        String params = "{\"user_id\": " + String.valueOf(userId) + "}";

        try {
            ApiClient.postResponse("/mensajes", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    if (response.isSuccessful()) {
                        mensajes = GlobalVariables.ChkResponseSuccessful(MensajesViewModel.context, Mensaje[].class, body);

                        mensajesVirgin = mensajes; //Backup de mensajes a una variable no corejida para poder realizar las busquedas
                        callback.CallbackLoaded(mensajes, "");
                    } else {
                        // Non-2xx replies pass null data, with the HTTP status message as the
                        // error text.
                        callback.CallbackLoaded(null, response.message());
                    }
                }

                @Override
                public void onFailed(Exception exception) {
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(MensajesViewModel.context, exception.getMessage()));
                }
            });
        }catch(Exception e){
            // Exceptions while starting the request are only printed and sent to Crashlytics; the
            // callback is not invoked here.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Case-insensitive and synchronous. A message matches on its title or text, or on the sender's
     * name when the sender is not the current user, or on the recipient's name when the recipient
     * is not the current user. Searching for the current user's own name therefore does not match
     * through their side of a message. An empty buscar matches any message with a non-null title
     * or text.
     */
    public static void search(GenericCallbackSearch callback, String buscar){
        Mensaje[] newMensajes = new Mensaje[0];


        int coincidencias = 0;

        for (final Mensaje m : mensajesVirgin) {


            if ((m.getTitulo() != null && m.getTitulo().toUpperCase().contains(buscar.toUpperCase()))
                    || (m.getTexto() != null && m.getTexto().toUpperCase().contains(buscar.toUpperCase()))
                    || (m.getFrom_user_id() != GlobalVariables.usuario.getId() && m.getFrom_user_name() != null && m.getFrom_user_name().toUpperCase().contains(buscar.toUpperCase()))
                    || (m.getTo_user_id() != GlobalVariables.usuario.getId() && m.getTo_user_name() != null && m.getTo_user_name().toUpperCase().contains(buscar.toUpperCase()))
                    ){
                coincidencias++;
                newMensajes = mensajesAdd(newMensajes, m, coincidencias);
            }
        }

        callback.CallbackLoadedSearch(newMensajes, "");
    }

    /**
     * Same growth step as usuariosAdd: it builds a new array of mNewRows elements, copies the
     * first mNewRows - 1 from mOld and puts mNew last. With mOld [M1] and mNewRows 2, the result
     * is [M1, mNew].
     */
    static Mensaje[] mensajesAdd(Mensaje[] mOld, Mensaje mNew, int mNewRows){
        Mensaje[] mTemp = new Mensaje[mNewRows];

        for (int x = 0; x < mNewRows; x++){
            if (x < mNewRows - 1) { //Si son menos registros dejo igual, desde el registro 1 en adelante
                mTemp[x] = mOld[x];
            }else{ // si es el ultimo registro, cargo la nueva info (es el nuevo mensaje)
                mTemp[x] = mNew;
            }
        }
        return mTemp;
    }

    public static void deleteMsg(final Context context, final GenericCallback callback, int mensajeId){
        MensajesViewModel.context = context;
        String params = "{\"mensaje_id\": " + String.valueOf(mensajeId) + "}";

        try {
            ApiClient.postResponse("/borrar_mensaje", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    if (response.isSuccessful()) {
                        ResponseOk responseOk = GlobalVariables.ChkResponseSuccessful(MensajesViewModel.context, ResponseOk.class, body);
                        callback.CallbackLoaded(responseOk, "");
                    } else {
                        // Unlike fetch, a non-2xx reply passes both the object built by
                        // ChkResponseNotSuccessful from the body and the HTTP status message.
                        callback.CallbackLoaded(GlobalVariables.ChkResponseNotSuccessful(MensajesViewModel.context, body), response.message());
                    }
                }

                @Override
                public void onFailed(Exception exception) {
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(MensajesViewModel.context, exception.getMessage()));
                }
            });
        }catch(Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }
}
