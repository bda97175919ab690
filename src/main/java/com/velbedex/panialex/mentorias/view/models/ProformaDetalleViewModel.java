/*
 * Fetches the detail rows of one proforma for the current user, mentoria and agenda. It builds an
 * array whose first slot is a header row, made from the matching entry already held in
 * ProformasViewModel.proformas. ProformasViewModel.fetch must therefore have filled that array
 * first, and ve_proforma_nro must be a valid index into it; ProformaFragment.agenda_id is read
 * both for the request and for each row. Each detail row has null responses replaced by a single
 * space before the array is stored in the shared static field and passed to the callback. An empty
 * list or an unreadable body is turned into the server's message wherever one can be parsed.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.ProformaFragment;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ProformaDetalle;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import okhttp3.Response;

public class ProformaDetalleViewModel {

    /**
     * Context of the most recent fetch, used by onFailed to build the error text.
     */
    static Context context;
    /**
     * Header at index 0 followed by the server rows; ProformasHistoricosSave relies on this layout
     * and skips index 0.
     */
    public static ProformaDetalle[] proformasDetalles;

    /**
     * ve_proforma_id and ve_mentoria_nro go into the request body, while ve_proforma_nro only
     * selects the header source in ProformasViewModel.proformas.
     */
    public static void fetch(final Context veContex, final GenericCallback callback, int ve_proforma_id, int ve_proforma_nro, int ve_mentoria_nro) {

        String params = "{ \"proforma_id\": " + String.valueOf( ve_proforma_id) +
                        ", \"user_id\": " + String.valueOf( GlobalVariables.usuario.getId() ) +
                        ", \"mentoria_nro\": " + String.valueOf( ve_mentoria_nro ) +
                        ", \"agenda_id\": " + String.valueOf ( ProformaFragment.agenda_id )
                +"}";

        context = veContex;

        ApiClient.postResponse("/proforma-det", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String responseStr) {
                if (response.isSuccessful()) {
                    // Stays empty when the array is built; the callback receives it alongside the
                    // array.
                    String error = "";
                    try {
                        ProformaDetalle[] proformasDetallesTemp = new Gson().fromJson(responseStr, ProformaDetalle[].class);

                        // An empty JSON array means there are no rows, so the body is tried again
                        // as a ResponseOk to pick up a server message, keeping the default text if
                        // that fails.
                        if (proformasDetallesTemp.length == 0) {
                            GlobalVariables.ShowSnackbar("proformasDetallesTemp array length = 0");
                            Log.d("Debug", "proformasDetallesTemp array length = 0");
                            error = "No se encontraron datos";
                            try {
                                // For a body of [] this object parse throws JsonSyntaxException,
                                // which leaves the default message in place.
                                final ResponseOk respOk = new Gson().fromJson(responseStr, ResponseOk.class);
                                error = respOk.getMsg();
                            }
                            catch (JsonSyntaxException syntaxExcpt) {
                                syntaxExcpt.printStackTrace();
                            }
                            // Returning here keeps the static array from being rebuilt for an
                            // empty result.
                            callback.CallbackLoaded( null, error );
                            return;
                        }

                        // The first entry holds the proforma header; the details follow it.
                        proformasDetalles = new ProformaDetalle[ proformasDetallesTemp.length + 1 ];
                        // The header takes its id, title and description from the proforma info
                        // and its state from the proforma itself; for example, 3 server rows
                        // produce 4 slots with the header at index 0.
                        proformasDetalles[0] = new ProformaDetalle(ProformasViewModel.proformas[ve_proforma_nro].getProforma_info().getId(),
                                ProformasViewModel.proformas[ve_proforma_nro].getProforma_info().getTitulo(),
                                ProformasViewModel.proformas[ve_proforma_nro].getProforma_info().getDescripcion(),
                                ProformasViewModel.proformas[ve_proforma_nro].getEstado(), ProformaFragment.agenda_id );

                        // The write index starts at 1, so the server rows land in slots 1 through
                        // length.
                        int x = 1;
                        for (ProformaDetalle menDet : proformasDetallesTemp) {

                            // Each of the five responses defaults to a single space, so later
                            // readers such as the history save always get a string.
                            if (menDet.getResp1() == null)
                                menDet.setResp1(" ");
                            if (menDet.getResp2() == null)
                                menDet.setResp2(" ");
                            if (menDet.getResp3() == null)
                                menDet.setResp3(" ");
                            if (menDet.getResp4() == null)
                                menDet.setResp4(" ");
                            if (menDet.getResp5() == null)
                                menDet.setResp5(" ");
                            // When a row carries a non-empty detail title of its own, that title
                            // and the detail id replace the row's title and id.
                            if (menDet.getTitulo_proforma_detalle() != null && !menDet.getTitulo_proforma_detalle().isEmpty()) {
                                menDet.setTitulo(menDet.getTitulo_proforma_detalle());
                                menDet.setId(menDet.getProforma_detalle_id());
                            }

                            // Each row is tagged with the current agenda, which the history save
                            // later sends back per row.
                            menDet.setAgenda_id(ProformaFragment.agenda_id);

                            proformasDetalles[x] = menDet;
                            x++;
                        }
                    }
                    catch (Exception e) {
                        // Any failure above, such as a body that is not an array, is retried as a
                        // ResponseOk message. If that also fails, both exception messages are
                        // joined into the error text and the first exception is reported.
                        try {
                            ResponseOk respOk = new Gson().fromJson(responseStr, ResponseOk.class);
                            error = respOk.getMsg();
                        }
                        catch (Exception strExcpt) {
                            error = GlobalVariables.processErrorMsg(String.valueOf(e.getMessage()).concat(String.valueOf(strExcpt.getMessage())), 70 , "ProformaDetalleViewModel");
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }

                    // Runs both after a full build and after a caught exception; in the second
                    // case error holds the message.
                    callback.CallbackLoaded( proformasDetalles, error );
                }
                else {
                    Log.e( toString(), response.toString() );
                    // Here the text of the HTTP response itself is passed as the error message.
                    callback.CallbackLoaded( null, response.toString() );
                }
            }
            @Override
            public void onFailed(Exception e) {
                callback.CallbackLoaded( null, GlobalVariables.ProcessError( context, e.getMessage() ) );
            }
        });
    }

}
