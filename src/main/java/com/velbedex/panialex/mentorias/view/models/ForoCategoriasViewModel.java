/*
 * Loads forum categories from /categorias_foros into the static foroCategorias array and passes
 * them to a GenericCallback. A body that is not a category array is tried as a ResponseOk, so its
 * message can reach the caller as the error text.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ForoCategoria;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import okhttp3.Response;

public class ForoCategoriasViewModel {
    static Context context;

    public static ForoCategoria[] foroCategorias;

    public static void fetch(Context veContext, GenericCallback callback) {
        context=veContext;
        ApiClient.post("/categorias_foros", new ApiClientResponse() {

            @Override
            public void onSuccess(Response response, String str) {
                if (response.isSuccessful()) {
                    Log.d("ApiClient.post","onSuccess isSuccessful");
                    // The assignment happens only when parsing succeeds, so on failure
                    // foroCategorias keeps its value from before this call, or null if nothing was
                    // loaded yet.
                    try{
                        foroCategorias = new Gson().fromJson(str, ForoCategoria[].class);
                    }
                    catch(Exception e)
                    {
                        try {
                            ResponseOk r=new Gson().fromJson(str,ResponseOk.class);
                            callback.CallbackLoaded(null,r.getMsg());
                            // Returning here skips the later callback so the caller is told only
                            // once.
                            return;
                        }
                        catch (JsonSyntaxException e2)
                        {
                            e2.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                    // Gson returns null for an empty body without throwing. If both parses fail,
                    // the flow also reaches here, and the callback gets the earlier array or null
                    // with an empty error.
                    if(ForoCategoriasViewModel.foroCategorias==null)
                        Log.d("ApiClient.post","Gson().fromJson return null");

                    callback.CallbackLoaded(foroCategorias, "");
                } else {
                    Log.d("ApiClient.post","onSuccess not isSuccessful");
                    Log.e(toString(), response.toString());
                    // A non-success status produces null and an empty error string.
                    callback.CallbackLoaded(null, "");
                }
            }


            @Override
            public void onFailed(Exception e) {
                Log.d("ApiClient.post","onFailed");
                callback.CallbackLoaded(null, GlobalVariables.ProcessError(context,e.getMessage()));

            }
        });
    }


}
