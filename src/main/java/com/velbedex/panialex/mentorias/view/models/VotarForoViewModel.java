/*
 * Casts a P or N vote on the item named by foro_id. The id becomes a JSON member for
 * VotarViewModel, which builds and posts the request. The callback, ve_Cabecera_Detalle and ve_pos
 * pass through unchanged.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

public class VotarForoViewModel {
    final static String TAG = "VotarForoViewModel";
    static Context context;

    public static void fetchPos(Context ve_context, final VotarPosCallbackViewModel callback, int ve_user_id, int ve_id_foro, String ve_Cabecera_Detalle, int ve_pos) {
        // This is a fragment without braces: id 5 gives "foro_id": 5.
        String params = "\"foro_id\": " + String.valueOf(ve_id_foro);
        VotarViewModel.fetchPos(ve_context,callback,ve_user_id,params,ve_Cabecera_Detalle,ve_pos);
    }
    public static void fetchNega(Context ve_context, final VotarNegaCallbackViewModel callback, int ve_user_id, int ve_id_foro, String ve_Cabecera_Detalle, int ve_pos) {
        String params = "\"foro_id\": " + String.valueOf(ve_id_foro);
        VotarViewModel.fetchNega(ve_context, callback,ve_user_id,params,ve_Cabecera_Detalle,ve_pos);
    }

}
