/*
 * Casts a P or N vote on the item named by pregunta_id. The id becomes a JSON member, and
 * VotarViewModel completes the request body and posts it to the server. The callback,
 * ve_Cabecera_Detalle and ve_pos are passed along unchanged.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

public class VotarPreguntaViewModel {
    final static String TAG = "VotarNoticiaViewModel";
    static Context context;

    public static void fetchPos(Context ve_context, final VotarPosCallbackViewModel callback, int ve_user_id, int ve_id_pregunta, String ve_Cabecera_Detalle, int ve_pos) {
        // This is a fragment without braces: id 12 gives "pregunta_id": 12.
        String params = "\"pregunta_id\": " + String.valueOf(ve_id_pregunta);
        VotarViewModel.fetchPos(ve_context,callback,ve_user_id,params,ve_Cabecera_Detalle,ve_pos);
    }
    public static void fetchNega(Context ve_context, final VotarNegaCallbackViewModel callback, int ve_user_id, int ve_id_pregunta, String ve_Cabecera_Detalle, int ve_pos) {
        String params = "\"pregunta_id\": " + String.valueOf(ve_id_pregunta);
        VotarViewModel.fetchNega(ve_context, callback,ve_user_id,params,ve_Cabecera_Detalle,ve_pos);
    }
}
