/*
 * Loads the front page from /noticias_portada and flattens its categories into one list for
 * display. Each category contributes a title row marked T, followed by one row marked D per detail
 * item. The flattened list is stored in the static portadaMain, while the callback receives the
 * parsed Portada itself, so the rows are available only through portadaMain.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Portada;
import com.velbedex.panialex.mentorias.models.PortadasMain;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import java.util.ArrayList;

import okhttp3.Response;

public class PortadaViewModel {
    public static Portada portada;
    static Context context;
    public static PortadasMain[] portadaMain;

    public static void fetch(Context context, final GenericCallback callback){
        String params = "{\"user_id\": " + String.valueOf(GlobalVariables.usuario.getId()) + "}";
        PortadaViewModel.context = context;

        ApiClient.postResponse("/noticias_portada", params, new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String body) {
                if (response.isSuccessful()) {

                    portada = new Gson().fromJson(body, Portada.class);

                    // Holds the cat_id of the last title row written. A title is added whenever a
                    // detail's category differs from it, so two adjacent categories with the same
                    // cat_id share one title, and a first category with cat_id 0 gets none because
                    // the tracker starts at 0.
                    int newTitleId = 0;
                    ArrayList<PortadasMain> portadaTemp = new ArrayList<>();

                    // Both loops stop at a null array, and the title check sits inside the inner
                    // loop, so a category with no details adds no rows at all. For categories 5
                    // with two details and 7 with one, the list becomes T5, D, D, T7, D: five
                    // rows.
                    for (int i = 0; portada.getCategorias() != null && i < portada.getCategorias().length; i++){
                        for (int x = 0; portada.getCategorias()[i].getDetalle() != null && x < portada.getCategorias()[i].getDetalle().length; x++){

                            if (newTitleId != portada.getCategorias()[i].getCat_id()){ //Nueva categoria
                                newTitleId = portada.getCategorias()[i].getCat_id();
                                // Title rows carry only the category id and description; every
                                // other field is a zero or an empty string.
                                portadaTemp.add(new PortadasMain(portada.getCategorias()[i].getCat_id(),
                                                                portada.getCategorias()[i].getDescripcion(),
                                                                0,
                                                                "",
                                                                "",
                                                                "",
                                                                0,
                                                                0,
                                                                "T","")); //Carga el campo Titulo ALERTA WATCHOUT!! si aparecen dobles titulos aqui es donde se carga
                            }

                            // A null or empty image becomes the empty string in the row.
                            String strImgTemp = "";
                            if (portada.getCategorias()[i].getDetalle()[x].getImagen() != null && !portada.getCategorias()[i].getDetalle()[x].getImagen().isEmpty()){
                                strImgTemp = portada.getCategorias()[i].getDetalle()[x].getImagen();
                            }

                            portadaTemp.add(new PortadasMain(portada.getCategorias()[i].getCat_id(),
                                            portada.getCategorias()[i].getDescripcion(),
                                            portada.getCategorias()[i].getDetalle()[x].getId(),
                                            portada.getCategorias()[i].getDetalle()[x].getTitulo(),
                                            portada.getCategorias()[i].getDetalle()[x].getDetalle(),
                                            portada.getCategorias()[i].getDetalle()[x].getFecha(),
                                            portada.getCategorias()[i].getDetalle()[x].getV_positivo(),
                                            portada.getCategorias()[i].getDetalle()[x].getV_negativo(),
                                            "D",strImgTemp)); //Carga el campo Detalle

                        }
                    }

                    // portadaMain is replaced only here, on a 2xx reply, before the caller is
                    // told.
                    portadaMain = portadaTemp.toArray(new PortadasMain[0]);

                    callback.CallbackLoaded(portada, "");
                } else {
                    Log.e(toString(), response.toString());
                    // Non-2xx replies reach the caller as a ResponseOk wrapping the response text,
                    // with an empty error string.
                    callback.CallbackLoaded(new ResponseOk(response.toString()),"");
                }
            }

            @Override
            public void onFailed(Exception exception) {
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(PortadaViewModel.context, exception.getMessage()));
            }
        });
    }
}
