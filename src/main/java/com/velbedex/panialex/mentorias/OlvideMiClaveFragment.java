/*
 * Password-recovery screen: the user types an e-mail, the button sends it through
 * OlvideMiClaveViewModel, and CallbackLoaded reports the outcome and goes back to the previous
 * screen on success. It shows messages and progress on SplashActivity's static parentView and
 * progress_bar, and both buttons refuse while GlobalVariables.working is non-empty.
 */
package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.OlvideMiClaveViewModel;

public class OlvideMiClaveFragment extends Fragment implements GenericCallback {
    EditText txtEmail;
    String actualProcess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_olvide_mi_clave, container, false);

        Button btnRecuperar = (Button) v.findViewById(R.id.btEnviar);
        ConstraintLayout btnCancelar = (ConstraintLayout) v.findViewById(R.id.bt_back);
        txtEmail = (EditText) v.findViewById(R.id.txtEmail);

        btnRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GlobalVariables.working.equals("")){
                    Snackbar.make(SplashActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }else {
                    if (txtEmail.getText().toString().indexOf("@") == -1 || txtEmail.getText().toString().indexOf(".") == -1) {
                        Snackbar.make(SplashActivity.parentView, "Debe escribir un e-mail valido", Snackbar.LENGTH_SHORT).show();
                    } else {

                        // Called directly on the UI thread; the busy flag and the "recuperando"
                        // process name are set after the call returns.
                        OlvideMiClaveViewModel.fetch(getContext(), OlvideMiClaveFragment.this, txtEmail.getText().toString());
                        actualProcess = "recuperando contraseña";
                        GlobalVariables.setWorking(true, SplashActivity.progress_bar);

                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtEmail.getWindowToken(), 0);
                    }
                }
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GlobalVariables.working.equals("")){
                    Snackbar.make(SplashActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }else {
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });

        return v;
    }

    /**
     * A reply message of "ok" shows success and pops this screen; any other message is shown with
     * a leading quote and the screen stays. With null data vsErrorMessage must not be null, since
     * isEmpty is called on it. The busy flag is cleared on every path.
     */
    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        if(vs_data != null){
            if(((ResponseOk)vs_data).getMsg().equals("ok"))
            {
                actualProcess = "";
                Snackbar.make(SplashActivity.parentView, "Recuperado con exito", Snackbar.LENGTH_SHORT).show();
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }else{
                Snackbar.make(SplashActivity.parentView, "'" + ((ResponseOk)vs_data).getMsg(), Snackbar.LENGTH_SHORT).show();
                actualProcess = "";
            }
        }else{
            if(!vsErrorMessage.isEmpty())
            {
                Snackbar.make(SplashActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
            actualProcess = "";
        }
        GlobalVariables.setWorking(false, SplashActivity.progress_bar);
    }
}
