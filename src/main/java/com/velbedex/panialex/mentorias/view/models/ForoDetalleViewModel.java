/*
 * Loads the replies of one forum topic and builds the list a thread screen shows, with the topic
 * itself at index 0. fetch posts the topic and user ids to /foros_detalles. It copies the topic's
 * fields from ForoTemasViewModel.foroTemas at the given position, appends the parsed replies,
 * stores the result in the static foroDetalles and hands it to the callback.
 * ForoTemasViewModel.fetch must have filled foroTemas first, and the position must index its data
 * list.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ForoDetalle;
import com.google.gson.Gson;

import okhttp3.Response;

public class ForoDetalleViewModel {

    /**
     * Holds the context of the latest fetch; onFailed reads it when it runs, so it may belong to a
     * later call than the one that failed.
     */
    static Context context;
    /**
     * Replaced on each successful fetch and left as it was when a request fails.
     */
    public static ForoDetalle[] foroDetalles;
    static int foroTema_pos;

    /**
     * Each result is headed by the topic at the position given to its own call, even when a later
     * fetch was made before the response arrived.
     */
    public static void fetch(final Context viewContext, final GenericCallback callback, int idForo, int idUser, int foroTemaPos){
        // The ids are ints, so plain concatenation gives valid JSON: idForo 5 and idUser 12 give
        // {"foro_id": 5, "user_id": 12}.
        String params = "{\"foro_id\": "+String.valueOf(idForo)+", \"user_id\": "+String.valueOf(idUser)+"}";
        foroTema_pos = foroTemaPos;
        context = viewContext;
        ApiClient.postResponse("/foros_detalles", params, new ApiClientResponse() {


                    @Override
                public void onSuccess(Response response, String body) {
                    if (response.isSuccessful()) {
                        foroTema_pos = foroTemaPos;
                        // An empty array body still yields one item, the topic entry.
                        ForoDetalle[] foroDetTemp = new Gson().fromJson(body, ForoDetalle[].class);
                        Log.d("Debug", "posResponse ok, count "+String.valueOf(foroDetTemp.length)+" foroTema_pos "+String.valueOf(foroTema_pos));

                        // the first entry is the topic itself, followed by its replies
                        foroDetalles = new ForoDetalle[foroDetTemp.length+1];
                        // The head entry takes id 0 and the topic's other fields. With 3 replies
                        // the array has length 4, with the topic at 0 and the replies at 1 to 3.
                        foroDetalles[0] = new ForoDetalle(0, idForo, ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getUser_id(),
                                ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getUser_name(), ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getTexto(),
                                ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getFecha_detalle(), ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getV_positivo(),
                                ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getV_negativo(), ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getVotado(),
                                ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getTipo_voto(), ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getTitulo(),
                                ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getRespuestas(), ForoTemasViewModel.foroTemas.getData().get(foroTema_pos).getUser_img());

                        // Starts at 1 because slot 0 already holds the topic; the server's reply
                        // order is kept.
                        int x=1;
                        for (ForoDetalle item:foroDetTemp) {
                            foroDetalles[x]=item;
                            x++;
                        }
                        callback.CallbackLoaded(foroDetalles, "");
                    }
                    else {
                        Log.e(this.toString(),response.toString());
                        // A non-success status gives null with an empty message, while onFailed
                        // gives null with a processed error text.
                        callback.CallbackLoaded(null, "");
                    }
                }

                @Override
                public void onFailed(Exception ex) {
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(context, ex.getMessage()));
                }
            });
        }

}
