/*
 * Casts a P or N vote on the item named by detalle_foro_id. The id becomes a JSON member, and
 * VotarViewModel adds the user id and vote letter and posts it. The callback, ve_Cabecera_Detalle
 * and ve_pos are handed on unchanged.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

public class VotarForoDetViewModel {
    final static String TAG = "VotarForoDetViewModel";
    static Context context;

    public static void fetchPos(Context ve_context, final VotarPosCallbackViewModel callback, int ve_user_id, int ve_foro_detalle_id, String ve_Cabecera_Detalle, int ve_pos) {
        // This is a bare fragment with no braces: id 9 gives "detalle_foro_id": 9, which
        // VotarViewModel splices into its object.
        String params = "\"detalle_foro_id\": " + String.valueOf(ve_foro_detalle_id);
        VotarViewModel.fetchPos(ve_context,callback,ve_user_id,params,ve_Cabecera_Detalle,ve_pos);
    }
    public static void fetchNega(Context ve_context, final VotarNegaCallbackViewModel callback, int ve_user_id, int ve_foro_detalle_id, String ve_Cabecera_Detalle, int ve_pos) {
        String params = "\"detalle_foro_id\": " + String.valueOf(ve_foro_detalle_id);
        VotarViewModel.fetchNega(ve_context, callback,ve_user_id,params,ve_Cabecera_Detalle,ve_pos);
    }

}
