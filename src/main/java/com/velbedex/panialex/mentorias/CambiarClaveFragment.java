/*
 * Lets the user change their password. onCreateView validates three inputs and starts
 * CambiarClaveViewModel.fetch. The outcome comes back through CallbackLoaded, either as a
 * ResponseOk or as an error message. While GlobalVariables.working holds a non-empty string, both
 * buttons only show that text in a Snackbar and do nothing else. The working state is set and
 * reset on both MainBackActivity's and SplashActivity's progress bars.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.CambiarClaveViewModel;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;

import static com.velbedex.panialex.mentorias.GlobalVariables.working;
import static com.velbedex.panialex.mentorias.MainBackActivity.parentView;
import static com.velbedex.panialex.mentorias.MainBackActivity.progress_bar;

public class CambiarClaveFragment extends Fragment implements GenericCallback {
	EditText txtClaveActual, txtClaveNueva, txtClaveRepetir;
	/**
	 * Holds a label for the request in progress. It is set when a change is started and reset to
	 * an empty string in every branch of CallbackLoaded.
	 */
	String actualProcess;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cambiar_clave, container, false);
		txtClaveActual = (EditText) v.findViewById(R.id.txt_pass_actual);
		txtClaveNueva = (EditText) v.findViewById(R.id.txt_pass_nuevo);
		txtClaveRepetir = (EditText) v.findViewById(R.id.txt_pass_repetir);
		Button btCambiar = (Button) v.findViewById(R.id.btEnviar);
		Button btCanCelar = (Button) v.findViewById(R.id.bt_cancelar);

		btCambiar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!working.equals("")){
					Snackbar.make(parentView, working, Snackbar.LENGTH_LONG).show();
				}else {

					// The checks run in order and the first failure shows its message. For
					// example, current "a", new "b" and repeat "c" pass the first two checks and
					// stop at the mismatch message.
					if (txtClaveActual.getText().toString().isEmpty()) {
						Snackbar.make(parentView, "Debe escribir una contraseña actual valida", Snackbar.LENGTH_SHORT).show();
					} else if (txtClaveNueva.getText().toString().isEmpty()) {
						Snackbar.make(parentView, "Debe escribir una contraseña nueva valida", Snackbar.LENGTH_SHORT).show();
					} else if (!txtClaveNueva.getText().toString().equals(txtClaveRepetir.getText().toString())) {
						Snackbar.make(parentView, "La contraseña nueva y repetida no coninciden", Snackbar.LENGTH_SHORT).show();
					} else {
						// Only the current and new passwords are sent. The repeat field only
						// guards the equality check above, and the texts are read at click time.
						CambiarClaveViewModel.fetch(getContext(), CambiarClaveFragment.this, txtClaveActual.getText().toString(), txtClaveNueva.getText().toString());
						actualProcess = "cambiar contraseña";
						// Each setWorking call has its own try block, so an exception thrown for
						// one progress bar does not skip the other.
						try {
							GlobalVariables.setWorking(true,progress_bar);
						}catch (Exception e){
							e.printStackTrace();
						}
						try {
							GlobalVariables.setWorking(true,SplashActivity.progress_bar);
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		});
		btCanCelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!working.equals("")){
					Snackbar.make(parentView, working, Snackbar.LENGTH_LONG).show();
				}else {
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}
			}
		});
		return v;
	}
	@Override
	public void CallbackLoaded(final Object vs_data, final String vsErrorMessage) {
			// A ResponseOk whose msg is exactly "ok" pops this screen off the back stack. Any
			// other msg is shown through ShowSnackbar, and the form stays open so the user can
			// retry.
			if (vs_data!=null){
				if (((ResponseOk)vs_data).getMsg().equals("ok")){
					actualProcess="";
					Snackbar.make(parentView, "Recuperado con exito", Snackbar.LENGTH_SHORT).show();
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}else {
					GlobalVariables.ShowSnackbar( ((ResponseOk)vs_data).getMsg());
					actualProcess="";
				}
			}else {
				// With no data, the error message, if any, is shown in a long Snackbar and the
				// form stays open.
				if (vsErrorMessage!="") {
					Snackbar.make(parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
				}
				actualProcess="";
			}
		// Both progress bars are reset whatever the outcome. Each reset is guarded and its
		// exception is logged to Crashlytics, so one failure does not stop the other.
		try {
			GlobalVariables.setWorking(false,SplashActivity.progress_bar);
		}catch (Exception e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		try {
			GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
		}catch (Exception e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}
}
