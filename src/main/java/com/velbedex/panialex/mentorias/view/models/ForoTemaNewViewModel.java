/*
 * Creates a forum topic by posting the logged-in user's id, the title, the text and the category
 * id to /nuevo_foro. A success passes the ResponseOk from ChkResponseSuccessful. An error status
 * passes the object returned by ChkResponseNotSuccessful as the result, with an empty message. A
 * transport failure passes null with ProcessError's text.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseOk;

import org.json.JSONObject;

import okhttp3.Response;

public class ForoTemaNewViewModel {

    static Context context;

    public static void fetch(final Context viewContext, final GenericCallback callback, String titulo, String mensaje, int idCat){
            // JSONObject.quote escapes and wraps the title and text, so quotes or line breaks in
            // user input keep the body valid JSON; GlobalVariables.usuario must already be set.
            String params = "{\"user_id\": "+String.valueOf(GlobalVariables.usuario.getId())+", \"titulo\": "+JSONObject.quote(titulo)+", \"texto\": "+JSONObject.quote(mensaje)+", \"categoria_id\": "+String.valueOf(idCat)+"}";
            context = viewContext;
            ApiClient.postResponse("/nuevo_foro", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    if (response.isSuccessful()) {
                        ResponseOk responseOk = GlobalVariables.ChkResponseSuccessful(context, ResponseOk.class, body);
                        callback.CallbackLoaded(responseOk, "");
                    }
                    else {
                        callback.CallbackLoaded(GlobalVariables.ChkResponseNotSuccessful(context, body),"");
                    }
                }
                @Override
                public void onFailed(Exception ex) {
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(context,ex.getMessage()));
                }
            });
        }

    }
