/*
 * Loads the users available to the signed-in user from /lista-usuarios and filters that list
 * locally by name. fetch stores the parsed array in two static fields. search reads only
 * usuariosVirgin, so it relies on a completed fetch, and it builds its result with usuariosAdd,
 * one element longer per match.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Usuario;

import okhttp3.Response;

public class MensajesToViewModel {

    public static Usuario[] usuarios;
    /**
     * Refers to the same array as usuarios after fetch; search always filters this one, so the
     * full list stays available however many searches run.
     */
    public static Usuario[] usuariosVirgin;
    private static Context context;


    public static void fetch(Context context, final GenericCallback callback){
        String params = "{\"user_id\": " + String.valueOf(GlobalVariables.usuario.getId()) + "}";
        MensajesToViewModel.context = context;
        ApiClient.postResponse("/lista-usuarios", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String body) {
                if (response.isSuccessful()) {
                    try {
                        usuarios = GlobalVariables.ChkResponseSuccessful(MensajesToViewModel.context, Usuario[].class, body);
                        usuariosVirgin = usuarios;
                        if (usuarios == null){
                            callback.CallbackLoaded(null, "");
                        }else {
                            callback.CallbackLoaded(usuarios, "");
                        }
                    }catch(Exception e) {
                        // Exceptions while parsing a 2xx reply reach the caller as null data, with
                        // the exception message prefixed by aqui.
                        callback.CallbackLoaded(null, "aqui " + e.getMessage());
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } else {
                    callback.CallbackLoaded(GlobalVariables.ChkResponseNotSuccessful(MensajesToViewModel.context, body), "");
                }
            }

            @Override
            public void onFailed(Exception exception) {
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(MensajesToViewModel.context, exception.getMessage()));
            }
        });
    }

    /**
     * Runs synchronously and sends no request. Matching is case-insensitive on nombre or apellido,
     * and an empty texto matches every user with a non-null nombre or apellido.
     */
    public static void search(GenericCallbackSearch callback, String texto){

        Usuario[] newUsuarios = new Usuario[0];

        int coincidencias = 0;

        for (final Usuario u : usuariosVirgin) {

            if ((u.getNombre() != null && u.getNombre().toUpperCase().contains(texto.toUpperCase()))
                || (u.getApellido() != null && u.getApellido().toUpperCase().contains(texto.toUpperCase()))){
                coincidencias++;
                newUsuarios = usuariosAdd(newUsuarios, u, coincidencias);
            }
        }

        callback.CallbackLoadedSearch(newUsuarios, "");
    }

    /**
     * Returns a new array of length uNewRows holding the first uNewRows - 1 elements of uOld
     * followed by uNew, so uOld needs at least that many elements. With uOld [A, B], uNew C and
     * uNewRows 3, the result is [A, B, C].
     */
    static Usuario[] usuariosAdd(Usuario[] uOld, Usuario uNew, int uNewRows){
        Usuario[] uTemp = new Usuario[uNewRows];

        for (int x = 0; x < uNewRows; x++){
            if (x < uNewRows - 1) { //Si son menos registros dejo igual, desde el registro 1 en adelante
                uTemp[x] = uOld[x];
            }else{ // si es el ultimo registro, cargo la nueva info (es el nuevo usuario)
                uTemp[x] = uNew;
            }
        }
        return uTemp;
    }

}
