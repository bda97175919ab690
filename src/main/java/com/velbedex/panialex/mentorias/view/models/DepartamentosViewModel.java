/*
 * Fetches departments from /departamentos into static fields and resolves a department name to its
 * id. Each successful fetch replaces the Departamento array and its name list together.
 * GetDepartamentoId reads that array, so it needs a prior successful load. getDepartamentos only
 * starts fetch on a new thread.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Departamento;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

public class DepartamentosViewModel {

    private static Context context;


    public static Departamento[] departamentos;
    /**
     * Display list whose first entry is the placeholder "Departamento"; entry i is
     * departamentos[i-1]'s name, so the list size is the array length plus one.
     */
    public static List<String> departamentosList;


    public static void fetch(Context ve_context,DepartamentosCalback callback) {
        context=ve_context;
        ApiClient.post("/departamentos", new ApiClientResponse() {
            @Override
            public void onSuccess(Response response, String str) {

                if (response.isSuccessful()) {
                    departamentos = new Gson().fromJson(str, Departamento[].class);
                    departamentosList=new ArrayList<String>();
                    departamentosList.add("Departamento");
                    for(Departamento dep: departamentos) {
                        departamentosList.add(dep.getNombre());
                    }
                    callback.DepartamentosLoaded(departamentos,"");

                } else {
                    String strError=  response.toString();
                    Log.e(toString(), strError);
                    GlobalVariables.ShowSnackbar(strError);
                    // A non-success status yields a ResponseOk holding the response text, with the
                    // same text as err; a transport failure instead yields null.
                    callback.DepartamentosLoaded(new ResponseOk(strError),strError);
                }
            }

            @Override
            public void onFailed(Exception e) {
                callback.DepartamentosLoaded(null,GlobalVariables.ProcessError(context,e.getMessage()));
            }
        });
    }



    /**
     * Returns the first matching department's id, comparing with TextUtils.equals, and 0 when no
     * name matches; for example the placeholder "Departamento" gives 0 unless a department has
     * that name.
     */
    public static  int GetDepartamentoId(String veDepartamento) {
        int id=0;
        for(Departamento dep: departamentos) {
            if(TextUtils.equals(dep.getNombre(), veDepartamento))
            {
                id=dep.getId();
                break;
            }
        }
        return id;
    }



    public  static void getDepartamentos(final Context ve_context, final DepartamentosCalback ve_departamentosCallback) {
        new Thread ( new Runnable(){
            @Override
            public void run (){
                DepartamentosViewModel.fetch(ve_context,ve_departamentosCallback);
            }
        } ).start();
    }

}
