/*
 * Requests pages of forum topics for a category and user from /foros, and keyword matches from
 * /foros-search. fetch asks for page 1 and keeps the parsed ForoTemas in the static foroTemas,
 * which ForoDetalleViewModel reads by position to head a thread. fetchMore and search hand their
 * page only to their own callback types. All three methods share the static context, which
 * onFailed reads when it runs.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ForoTemas;
import com.google.gson.Gson;

import org.json.JSONObject;

import okhttp3.Response;

public class ForoTemasViewModel {

    static Context context;

    /**
     * In this class it is assigned only by a successful fetch, before that fetch's callback runs,
     * so the callback can already read it.
     */
    public static ForoTemas foroTemas;

    public static void fetch(final Context viewContext, final GenericCallback callback, int idForoCat, int idUser){
            // Here the ids go as JSON strings while the page is a number: idForoCat 3 and idUser 7
            // give {"categoria_id": "3", "user_id": "7", "pagina": 1}.
            String params = "{\"categoria_id\": \""+String.valueOf(idForoCat)+"\", \"user_id\": \""+String.valueOf(idUser)+"\", \"pagina\": "+String.valueOf(1)+"}";
            context = viewContext;
            ApiClient.postResponse("/foros", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response resp, String body) {
                    if (resp.isSuccessful()){

                        foroTemas = new Gson().fromJson(body, ForoTemas.class);

                        callback.CallbackLoaded(foroTemas, "");
                    } else {
                        Log.e(this.toString(),resp.toString());
                        // A non-success status gives null with an empty message; only onFailed
                        // supplies error text.
                        callback.CallbackLoaded(null, "");
                    }
                }
                @Override
                public void onFailed(Exception ex) {
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(context,ex.getMessage()));
                }
            });
        }


    public static void fetchMore(final Context viewContext, final GenericCallbackMore callback, int idForoCat, int idUser, int pagActual){

        // pagActual is the last page the caller holds, so pagActual 2 requests pagina 3.
        String params = "{\"categoria_id\": \""+String.valueOf(idForoCat)+"\", \"user_id\": \""+String.valueOf(idUser)+"\", \"pagina\": "+String.valueOf(pagActual+1)+"}";
        context = viewContext;
        ApiClient.postResponse("/foros", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response resp, String body) {
                if (resp.isSuccessful()){

                    // Kept local, so foroTemas is unchanged and the positions ForoDetalleViewModel
                    // reads still refer to the page that fetch stored.
                    ForoTemas foroTemasMore = new Gson().fromJson(body, ForoTemas.class);

                    callback.CallbackLoadedMore(foroTemasMore, "");
                } else {
                    Log.e(this.toString(),resp.toString());
                    callback.CallbackLoadedMore(null, "");
                }
            }
            @Override
            public void onFailed(Exception ex) {
                callback.CallbackLoadedMore(null, GlobalVariables.ProcessError(context,ex.getMessage()));
            }
        });
    }

    public static void search(final Context viewContext, final GenericCallbackSearch callback, int idForoCat, int idUser, int pagActual, String buscar){

        // Unlike fetch and fetchMore, the ids go as numbers here, and JSONObject.quote escapes the
        // search word; the page is again pagActual+1.
        String params = "{\"categoria_id\": "+String.valueOf(idForoCat)+", \"user_id\": "+String.valueOf(idUser)+", \"pagina\": "+String.valueOf(pagActual+1)+", \"word\": "+JSONObject.quote(buscar)+"}";
        context = viewContext;
        ApiClient.postResponse("/foros-search", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response resp, String body) {
                if (resp.isSuccessful()){

                    ForoTemas foroTemasMore = new Gson().fromJson(body, ForoTemas.class);

                    callback.CallbackLoadedSearch(foroTemasMore, "");
                } else {
                    Log.e(this.toString(),resp.toString());
                    callback.CallbackLoadedSearch(null, "");
                }
            }
            @Override
            public void onFailed(Exception ex) {
                callback.CallbackLoadedSearch(null, GlobalVariables.ProcessError(context,ex.getMessage()));
            }
        });
    }
}
