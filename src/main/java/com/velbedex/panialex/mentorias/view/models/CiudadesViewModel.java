/*
 * Loads the city list from /ciudades, keeps it in static fields shared across the app, and maps a
 * chosen city name back to its id. fetch must succeed before GetCiudadId is used, since that
 * method scans the array fetch fills. getCiudades starts fetch on a new thread instead of the
 * caller's.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Ciudad;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class CiudadesViewModel {
     static String TAG="CiudadesViewModel";
     public static Ciudad[] ciudades;
     /**
      * Names for a picker: index 0 holds the placeholder "Ciudad" and index i holds
      * ciudades[i-1].getNombre(), so with two cities the list has three entries.
      */
     public static List<String> ciudeadesList;


    private static Context context;

    public static void fetch(Context ve_context, CiudadesCallback callback) {

        context = ve_context;
        ApiClient.post("/ciudades", new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String str) {
                Log.i("chkCiudadesIsNull","CiudadesLoaded finish 2");

                if (response.isSuccessful()) {
                    Log.i("str Gson",str);
                    ciudades = new Gson().fromJson(str, Ciudad[].class);
                    ciudeadesList=new ArrayList<String>();
                    ciudeadesList.add("Ciudad");
                    for(Ciudad ciudad: ciudades) {
                        ciudeadesList.add(ciudad.getNombre());
                    }
                    callback.CiudadesLoaded(ciudades, "");

                } else {
                    String strError=  response.toString();
                    Log.e(TAG, strError);
                    GlobalVariables.ShowSnackbar(strError);
                    // On an HTTP error the result is a ResponseOk with the response text, not a
                    // Ciudad array, so callers must check err before casting.
                    callback.CiudadesLoaded(new ResponseOk(strError), strError);
                }
            }

            @Override
            public void onFailed(Exception e) {
                Log.i("chkCiudadesIsNull","CiudadesLoaded finish 3");
                callback.CiudadesLoaded(null,GlobalVariables.ProcessError(context,"Error 57 CiudadesViewModel. "+e.getMessage()));
            }
        });

    }







    /**
     * Linear search that returns the id of the first city whose name equals veCiudad, or 0 when
     * none matches; for example the placeholder "Ciudad" gives 0 unless a city carries that name.
     */
    public  static  int GetCiudadId(String veCiudad) {
        int id=0;
         for(Ciudad ciudad: ciudades) {
            if(TextUtils.equals(ciudad.getNombre(), veCiudad))
            {
                id=ciudad.getId();
                break;
            }
        }
        return id;
    }


    public  static void getCiudades(final Context ve_context, final CiudadesCallback ve_ciudadesCallback) {
        new Thread ( new Runnable(){
            @Override
            public void run (){
                CiudadesViewModel.fetch(ve_context,ve_ciudadesCallback);
            }
        } ).start();
    }





}
