/*
 * Pages through the news of one category from /noticias_cat and searches it through
 * /noticias-search. fetch is the first load: it checks for a signed-in user, keeps the page in the
 * static noticias field and answers through GenericCallback. fetchMore and search return their
 * pages through their own callback types, GenericCallbackMore and GenericCallbackSearch, without
 * touching that field.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Noticias;
import com.google.gson.Gson;

import okhttp3.Response;

public class NoticiasViewModel {
    static Context context;
    public static Noticias noticias;

    public static void fetch(Context context, final GenericCallback callback, int carId, int pagina) {
        // Without a user, or with user id 0, no request is sent and the caller gets null with a
        // fixed error message straight away.
        if (GlobalVariables.usuario != null && GlobalVariables.usuario.getId() != 0) {
            // All three values are sent as JSON strings, so a cat_id of 3 goes out as the string
            // 3, not the number.
            String params = "{\"cat_id\": \"" + String.valueOf(carId) + "\", \"pagina\": \"" + String.valueOf(pagina) + "\", \"user_id\": \"" + String.valueOf(GlobalVariables.usuario.getId()) + "\"}";
            NoticiasViewModel.context = context;
            ApiClient.postResponse("/noticias_cat", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String body) {
                    if (response.isSuccessful()) {
                        noticias = GlobalVariables.ChkResponseSuccessful(NoticiasViewModel.context, Noticias.class, body);
                        callback.CallbackLoaded(noticias, "");
                    } else {
                        // The error text is the msg of the object that ChkResponseNotSuccessful
                        // builds from the body.
                        callback.CallbackLoaded(null, GlobalVariables.ChkResponseNotSuccessful(NoticiasViewModel.context, body).getMsg());
                    }
                }

                @Override
                public void onFailed(Exception exception) {
                    callback.CallbackLoaded(null,
                            GlobalVariables.ProcessError(NoticiasViewModel.context, exception.getMessage()));
                }
            });
        }else{
            callback.CallbackLoaded(null, "Error 29. No se encuentra el usuario");
        }
    }

    public static void fetchMore(Context context, final GenericCallbackMore callback, int carId,
                                 int pagina){
        // Same body as fetch, but without the user check.
        String params = "{\"cat_id\": \"" + String.valueOf(carId) + "\", \"pagina\": \"" +
                String.valueOf(pagina) + "\", \"user_id\": \"" + String.valueOf(GlobalVariables.usuario.getId()) + "\"}";

        NoticiasViewModel.context = context;
        ApiClient.postResponse("/noticias_cat", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String body) {
                if (response.isSuccessful()) {
                    // The page is parsed directly with Gson, not through ChkResponseSuccessful,
                    // and is not stored.
                    Noticias noticiasMore = new Gson().fromJson(body, Noticias.class);
                    callback.CallbackLoadedMore(noticiasMore,"");
                } else {
                    // A non-2xx reply is logged and passed on as null data with an empty error
                    // string.
                    Log.e(toString(), response.toString());
                    callback.CallbackLoadedMore(null,"");
                }
            }

            @Override
            public void onFailed(Exception exception) {
                callback.CallbackLoadedMore(null, GlobalVariables.ProcessError(NoticiasViewModel.context, exception.getMessage()));
            }
        });
    }



    public static void search(Context context, final GenericCallbackSearch callback,
                              int noticiaCatId, int userId, int pagActual, String buscar){
        // Unlike the other two requests, the ids and page go out as numbers, and the page asked
        // for is the one after pagActual: pagActual 2 sends pagina 3. Backslashes in buscar are
        // escaped before quotes, and a null buscar is sent as the word null through
        // String.valueOf.
        String params = "{\"cat_id\": " + String.valueOf(noticiaCatId) + ", " +
                "\"user_id\": " + String.valueOf(userId) + ", " +
                "\"pagina\": " + String.valueOf(pagActual + 1) + ", " +
                "\"word\": \"" + String.valueOf(buscar).replace("\\","\\\\").replace("\"","\\\"") + "\"}";

        NoticiasViewModel.context = context;
        ApiClient.postResponse("/noticias-search", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String body) {
                if (response.isSuccessful()) {
                    // This local shadows the static noticias field, so a search leaves the last
                    // fetch result in place.
                    Noticias noticias = new Gson().fromJson(body, Noticias.class);
                    callback.CallbackLoadedSearch(noticias,"");
                } else {
                    Log.e(toString(), response.toString());
                    callback.CallbackLoadedSearch(null,"");
                }
            }

            @Override
            public void onFailed(Exception exception) {
                callback.CallbackLoadedSearch(null, GlobalVariables.ProcessError(NoticiasViewModel.context, exception.getMessage()));
            }
        });
    }

}
