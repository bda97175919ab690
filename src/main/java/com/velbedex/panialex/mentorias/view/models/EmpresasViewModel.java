/*
 * Loads the Empresa list from /empresas once and reuses it. fetch returns the cached static array
 * when it is already set; otherwise it posts the request and caches the parsed result. getEmpresas
 * runs fetch on a new thread and reports any exception fetch throws directly to Crashlytics.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.Empresa;
import com.google.gson.Gson;

import okhttp3.Response;

public class EmpresasViewModel {
    final static String TAG="SettingsViewModel";
    static Context context;

    public static Empresa[] empresas;

    public static void fetch(Context veContext, GenericCallback callback) {
        context=veContext;
        // Only a successful parse sets empresas, so after an error the next call requests again;
        // while it is set, the server is not asked again.
        if(empresas==null) {
            ApiClient.post("/empresas", new ApiClientResponse() {
                @Override
                public void onSuccess(Response response, String str) {
                    if (response.isSuccessful()) {
                        empresas = new Gson().fromJson(str, Empresa[].class);
                        callback.CallbackLoaded(empresas, "");
                    } else {
                        Log.e(TAG, response.toString());
                        // A non-success status gives null with an empty error string, unlike a
                        // transport failure, whose error text comes from ProcessError.
                        callback.CallbackLoaded(null, "");
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    callback.CallbackLoaded(null, GlobalVariables.ProcessError(context,e.getMessage()));

                }
            });
        }
        else
            callback.CallbackLoaded(empresas, "");

    }


    public static  void getEmpresas(final Context ve_context, final GenericCallback genericCallback) {
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    EmpresasViewModel.fetch(ve_context,genericCallback);
                    Log.i("SplashActivity","EmpresasViemModel.fetch... URL= http://www.app.example/services");
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        };
        thread.start();
    }

}
