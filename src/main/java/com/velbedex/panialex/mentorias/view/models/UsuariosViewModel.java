/*
 * Loads the user list from the server and filters it locally. fetch posts the current user's id to
 * /all_users, stores the parsed array in two static fields and reports the array or an error text
 * through GenericCallback. search then scans usuariosVirgin by first and last name and hands the
 * matches to GenericCallbackSearch. Both fields are shared by every caller, so search only sees
 * the result of the last fetch that stored one.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Usuario;

import okhttp3.Response;

public class UsuariosViewModel {

    private static Context context;
    /**
     * usuarios holds the latest fetch result; usuariosVirgin is the list search scans, and each
     * fetch sets it to that same array.
     */
    public static Usuario[] usuarios, usuariosVirgin;

    public static void fetch(Context ve_context, final GenericCallback callback) {

        // The JSON body is built by hand: id 42 gives {"user_id": 42}. GlobalVariables.usuario
        // must be set before this call.
        String params = "{\"user_id\": " + String.valueOf(GlobalVariables.usuario.getId()) + "}";
        context = ve_context;
        ApiClient.postResponse("/all_users", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String body) {

                if (response.isSuccessful()) {
                    try {
                        usuarios = GlobalVariables.ChkResponseSuccessful(context,Usuario[].class,body);
                        usuariosVirgin = usuarios;
                        // A null parse result has already cleared both fields, so later searches
                        // return an empty array.
                        if (usuarios == null) {
                            callback.CallbackLoaded(null, "");
                        } else {
                            callback.CallbackLoaded(usuarios, "");
                        }
                    } catch (Exception e) {
                        // An exception in this block reports null, with the message prefixed by
                        // "aqui ".
                        callback.CallbackLoaded(null, "aqui "+e.getMessage());
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                } else {
                    callback.CallbackLoaded(GlobalVariables.ChkResponseNotSuccessful(context,body), "");
                }
            }

            @Override
            public void onFailed(Exception exception) {
                // Transport failures leave the stored fields untouched, so search keeps using the
                // previous list.
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(context,exception.getMessage()));
            }
        });
    }


    /**
     * Matches first or last name, ignoring case; until a fetch has loaded a list nothing matches.
     * An empty veText matches every user with a non-null first or last name.
     */
    public static void search(final GenericCallbackSearch callback , String veText) {
        Usuario[] newUsuarios = new Usuario[0];
        // The number of matches so far, which is also the length the next copy must have.
        int coincidencias = 0;
        if (usuariosVirgin == null) {
            callback.CallbackLoadedSearch(newUsuarios,"");
            return;
        }
        for(Usuario u: usuariosVirgin) {
            // Example: "ana" against Ana Ruiz, Luis Perez and Juana Gil matches the first by first
            // name and the third because "JUANA" contains "ANA", giving two results.
            if ( u.getNombre()!=null && u.getNombre().toUpperCase().contains(veText.toUpperCase()) || (u.getApellido()!=null && u.getApellido().toUpperCase().contains(veText.toUpperCase())) ) {
               coincidencias++;
               // Each match regrows the array by one, first to size 1 and then to 2, keeping
               // earlier matches in order.
               newUsuarios = usuariosAdd(newUsuarios,u,coincidencias);
            }
        }
        callback.CallbackLoadedSearch(newUsuarios,"");
    }

    // Copies uOld into a new array of uNewRows elements, with uNew as the last one
    static Usuario[] usuariosAdd(Usuario[] uOld , Usuario uNew, int uNewRows) {
        // uOld must hold at least uNewRows-1 elements, and any past that are dropped. With 0 the
        // result is empty and uNew is lost; a negative count throws here.
        Usuario[] uTemp = new Usuario[uNewRows];
        for(int x=0;x<uNewRows;x++) {
            if (x < uNewRows-1) {
                uTemp[x] = uOld[x];
            } else {
                uTemp[x] = uNew;
            }
        }
        return uTemp;

    }


}
