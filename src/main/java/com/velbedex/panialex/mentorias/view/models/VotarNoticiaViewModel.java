/*
 * Casts a P or N vote on the item named by noticia_id. The id becomes a JSON member, and
 * VotarViewModel wraps it with the user id and vote letter. The callback, ve_Cabecera_Detalle and
 * ve_pos go through unchanged.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

public class VotarNoticiaViewModel {
    final static String TAG = "VotarNoticiaViewModel";

    public static void fetchPos(Context ve_context, final VotarPosCallbackViewModel callback, int ve_user_id, int ve_id_noticia, String ve_Cabecera_Detalle, int ve_pos) {
        // This is a fragment without braces: id 3 gives "noticia_id": 3.
        String params = "\"noticia_id\": " + String.valueOf(ve_id_noticia);
        VotarViewModel.fetchPos(ve_context,callback,ve_user_id,params,ve_Cabecera_Detalle,ve_pos);
    }
    public static void fetchNega(Context ve_context, final VotarNegaCallbackViewModel callback, int ve_user_id, int ve_id_noticia, String ve_Cabecera_Detalle, int ve_pos) {
        String params = "\"noticia_id\": " + String.valueOf(ve_id_noticia);
        VotarViewModel.fetchNega(ve_context, callback,ve_user_id,params,ve_Cabecera_Detalle,ve_pos);
    }


}
