/*
 * Turns the detail rows of a filled-in proforma into history records and posts them to the server
 * to be stored. The incoming array is expected in the layout built by ProformaDetalleViewModel,
 * with a header at index 0 that is left out, so only the rows from index 1 on become
 * ProformaHistorico entries. Each entry combines the current user id and the row's ids, type,
 * title, five responses and agenda id with the group, date, mentoria number and proforma title
 * supplied by the caller. The server's ResponseOk, or null with an error text, is delivered
 * through ProformasHistoricosSaveCallback.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ProformaDetalle;
import com.velbedex.panialex.mentorias.models.ProformaHistorico;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import okhttp3.Response;

public class ProformasHistoricosSave {

    /**
     * Context of the latest save, read by onFailed.
     */
    static Context context;

    /**
     * ve_proformaDetalle must hold at least one element: an empty array makes the allocation below
     * throw NegativeArraySizeException before any request is made.
     */
    public static void fetch( final Context ve_context, final ProformasHistoricosSaveCallback callback,
                              ProformaDetalle[] ve_proformaDetalle, int ve_grupo_id, String ve_fecha,
                              int ve_mentoria_nro, String ve_titulo) {

        // The first entry is the proforma header, so it is skipped.
        ProformaHistorico[] vData = new ProformaHistorico[ve_proformaDetalle.length-1];
        // x counts from 1 for each element, so x > 1 skips the header and x-2 maps the second
        // element to slot 0; for example, 4 input rows fill slots 0 to 2.
        int x = 1;

        for (ProformaDetalle det : ve_proformaDetalle) {
            if (x > 1) {
                vData[x-2] = new ProformaHistorico( GlobalVariables.usuario.getId(),
                        det.getProforma_id(), det.getId(),
                        ve_grupo_id,
                        det.getTipo_campo(), ve_titulo, det.getTitulo(),
                        det.getResp1(), det.getResp2(), det.getResp3(), det.getResp4(), det.getResp5(),
                        ve_fecha,
                        ve_mentoria_nro,
                        det.getAgenda_id()  );
            }
            x++;
        }

        // The history records are serialized as a JSON array, which becomes the request body.
        String params = new Gson().toJson(vData, ProformaDetalle[].class);

        // Only exceptions raised while starting the request are caught here; they are shown and
        // reported without calling the callback.
        try {

            context = ve_context;
            Log.i("guardar-historico", params);

            ApiClient.postResponse("/guardar-historico", params, new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String responseStr) {

                    // A body that cannot be read as a ResponseOk, or any other error in this
                    // handler, is shown, reported and passed to the callback as its message.
                    try {
                        if (response.isSuccessful()) {

                            ResponseOk resp = new Gson().fromJson(responseStr, ResponseOk.class);
                            callback.ProformasHistoricosLoaded( resp, "" );

                        }
                        else {
                            String strError = response.toString();
                            Log.e(toString(), strError );
                            GlobalVariables.ShowSnackbar( strError );
                            callback.ProformasHistoricosLoaded( null, strError );
                        }
                    }
                    catch(Exception e1) {
                        GlobalVariables.ShowSnackbar(e1.getMessage());
                        e1.printStackTrace();
                        Crashlytics.logException(e1);
                        callback.ProformasHistoricosLoaded( null, e1.getMessage() );
                    }

                }
                @Override
                public void onFailed(Exception e) {
                    callback.ProformasHistoricosLoaded( null, GlobalVariables.ProcessError(context, e.getMessage()) );
                }
            } );

        }
        catch (Exception e) {
            GlobalVariables.ShowSnackbar( e.getMessage() );
            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

}
