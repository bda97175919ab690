/*
 * Loads the signed-in user's questions from the server and runs keyword searches over them. Both
 * calls post a hand-built JSON body through ApiClient and decode the reply with Gson into a
 * Pregunta array. Each call stores its Context in the shared static field so that the failure
 * handler can format an error with it, and a later call replaces that Context. Results reach the
 * caller through a callback: a null array with an empty message means a non-2xx reply, and a null
 * array with text means the request itself failed.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Pregunta;
import com.google.gson.Gson;

import okhttp3.Response;

public class PreguntasViewModel {

    /**
     * Context of the most recent fetch or search call, read afterwards by the onFailed handlers.
     */
    static Context context;
    /**
     * Holds the last list loaded by fetch; search results are never stored here.
     */
    public static Pregunta[] preguntas;

    // Encodes a value as a JSON string literal, escaping quotes and control characters.
    private static String quote(Object value) {
        return new Gson().toJson(String.valueOf(value));
    }

    public static void fetch(final Context veContex, final GenericCallback callback) {

        // The id is sent as a JSON string here, so user 7 gives {"user_id": "7"}, while search
        // sends it as a bare number.
        String params = "{ \"user_id\": \"" + String.valueOf( GlobalVariables.usuario.getId() ) + "\"}";

        context = veContex;

        ApiClient.postResponse("/preguntas", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String responseStr) {
                if (response.isSuccessful()) {
                    preguntas = new Gson().fromJson(responseStr, Pregunta[].class);
                    callback.CallbackLoaded(preguntas, "");
                }
                else {
                    Log.e( toString(), response.toString() );
                    callback.CallbackLoaded(null, "");
                }
            }
            @Override
            public void onFailed(Exception e) {
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(context, e.getMessage()) );
            }
        });
    }

    public static void search(final Context veContext, final GenericCallbackSearch callback, String veBuscar) {

        // With id 7 and the word say "hi", the body is {"user_id": 7, "word": "say \"hi\""},
        // because quote escapes the inner quotes.
        String params = "{\"user_id\": " + String.valueOf( GlobalVariables.usuario.getId() ) +
                        ", \"word\": " + quote(veBuscar) + "}";

        context = veContext;

        ApiClient.postResponse("/preguntas-search", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String responseStr) {

                if (response.isSuccessful()) {
                    // The result stays local, so a search leaves the static array filled by fetch
                    // untouched.
                    final Pregunta[] preguntas = new Gson().fromJson(responseStr, Pregunta[].class);
                    callback.CallbackLoadedSearch(preguntas, "");
                }
                else {
                    Log.e( toString(), response.toString() );
                    callback.CallbackLoadedSearch(null, "");
                }
            }
            @Override
            public void onFailed(Exception e) {
                callback.CallbackLoadedSearch( null, GlobalVariables.ProcessError(context, e.getMessage()) );
            }
        });
    }

}
