/*
 * Sends a new account's registration data to the server and reports the reply through a
 * GenericCallback. Each field is passed through quote, so any text, including quotes, still yields
 * valid JSON. Successful and unsuccessful replies are both handed to GlobalVariables helpers that
 * turn the body into the callback's data, with an empty message in either case. Only a transport
 * failure produces a message, which is built by ProcessError.
 */
package com.velbedex.panialex.mentorias.view.models;

import android.content.Context;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.helpers.ApiClient;
import com.velbedex.panialex.mentorias.helpers.ApiClientResponse;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.google.gson.Gson;

import okhttp3.Response;

public class RegisterViewModel {

	final static String TAG = "RegisterViewModel";

	/**
	 * Context of the latest registration, shared with the response helpers and with onFailed.
	 */
	static Context context;

	// Encodes a value as a JSON string literal, escaping quotes and control characters.
	private static String quote(Object value) {
		return new Gson().toJson(String.valueOf(value));
	}

	public static void fetch(final Context veContext, final GenericCallback callback, String email, String clave, String clave2,
							 String ci, String nombre, String apellido, String fecha_nacimiento, String ve_rol ) {

		// A name such as Ana "A" becomes "Ana \"A\"" in the body, and a null argument is sent as
		// the string "null".
		String params = "{\"nombre\": " + quote(nombre) +
				", \"apellido\": " + quote(apellido) +
				", \"cedula\": " + quote(ci) +
				", \"f_nacimiento\": " + quote(fecha_nacimiento) +
				", \"email\": " + quote(email) +
				", \"password\": " + quote(clave) +
				", \"confirm_password\": " + quote(clave2) +
				", \"solicita_rol\": " + quote(ve_rol) + "}";

		context = veContext;

		ApiClient.postResponse("/registrar", params, new ApiClientResponse() {
			@Override
			public void onSuccess(Response response, String responseString) {
				if (response.isSuccessful()) {
					// The helper decodes the body as a ResponseOk using the stored Context; its
					// result goes to the callback unchanged.
					final ResponseOk data = GlobalVariables.ChkResponseSuccessful(context, ResponseOk.class, responseString);

					callback.CallbackLoaded(data, "");
				}
				else {
					callback.CallbackLoaded( GlobalVariables.ChkResponseNotSuccessful(context, responseString), "");
				}
			}
			@Override
			public void onFailed(Exception e) {
				callback.CallbackLoaded( null, GlobalVariables.ProcessError(context, e.getMessage()) );
			}
		});
	}

}
