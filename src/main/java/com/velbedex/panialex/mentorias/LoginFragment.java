/*
 * Login screen shown inside the splash activity's container. It checks the e-mail and password
 * fields, runs LoginViewModel.fetch on a new thread, and gets the answer in CallbackLoaded. An
 * "ok" answer stores the user id and Firebase token. GetUserAndGoMain then fetches the profile on
 * another thread, and UserProfileLoaded stores the Usuario and opens MainActivity. actualProcess
 * blocks a second login tap while this chain runs, and GlobalVariables.working together with the
 * shared progress bar marks the app as busy for the other buttons.
 */
package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.models.ResponseLogin;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.LoginViewModel;
import com.velbedex.panialex.mentorias.view.models.UserProfileCallback;
import com.velbedex.panialex.mentorias.view.models.UserProfileViewModel;
import com.google.firebase.iid.FirebaseInstanceId;

public class LoginFragment extends Fragment implements GenericCallback, UserProfileCallback {

    //UI references.
    EditText txtEmail;
    EditText txtClave;
    Button btn_Login;
    TextView btn_Forgot;
    Button btn_Register;

    /**
     * Non-empty while a login request is pending. It is set to "fetch" before the request starts,
     * and set back to "" only when the login or the profile fetch after it fails or returns null.
     */
    private String actualProcess = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        txtEmail = v.findViewById(R.id.txtEmail);
        txtClave = v.findViewById(R.id.txt_pass);

        btn_Login = v.findViewById(R.id.btIniciarSesion);
        btn_Forgot = v.findViewById(R.id.btOlvideMiClave);
        btn_Register = v.findViewById(R.id.btRegistrarme);

        // Hidden each time this view is inflated, which also happens when the fragment returns
        // from the back stack after a replace.
        SplashActivity.progress_bar.setVisibility(View.GONE);

        btn_Login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The checks run in order and only the first failure is reported: a pending login,
                // an empty e-mail, an e-mail without '@', an empty password, then any busy message
                // in GlobalVariables.working. For example "ana.mail.com" fails the third check, so
                // no request starts.
                if (!actualProcess.isEmpty()){
                    Snackbar.make(SplashActivity.parentView, "procesando...", Snackbar.LENGTH_SHORT).show();
                }
                else if (txtEmail.getText().toString().isEmpty()){
                    Snackbar.make(SplashActivity.parentView, "Debe cargar su e-mail", Snackbar.LENGTH_SHORT).show();
                }
                else if (txtEmail.getText().toString().indexOf("@") == -1){
                    Log.d("Debug", txtEmail.getText().toString());
                    Snackbar.make(SplashActivity.parentView, "Debe cargar un e-mail valido", Snackbar.LENGTH_SHORT).show();
                }
                else if (txtClave.getText().toString().isEmpty()){
                    Snackbar.make(SplashActivity.parentView, "Debe cargar su clave", Snackbar.LENGTH_SHORT).show();
                }
                else if (!GlobalVariables.working.equals("")){
                    Snackbar.make(SplashActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else{
                    // Set before the thread starts, so a second tap during the request hits the
                    // first branch instead of starting another login.
                    actualProcess = "fetch";
                    GlobalVariables.setWorking(true, SplashActivity.progress_bar);

                    // para verificar que no este vacio el token
                    if (GlobalVariables.token.equals("")){
                        // A token is asked of Firebase only when none is stored yet. getToken may
                        // return null while the token is not ready, and that value is then passed
                        // to fetch.
                        GlobalVariables.token = FirebaseInstanceId.getInstance().getToken();
                        Log.i("Login token", "token obtenido");
                    }

                    // The network call runs off the main thread. The field text is read inside the
                    // thread when it runs, and the result comes back to this fragment through
                    // CallbackLoaded.
                    new Thread(new Runnable() {
                        public void run() {
                            // a potentially time consuming task
                            LoginViewModel.fetch(getContext(), LoginFragment.this, txtEmail.getText().toString(), txtClave.getText().toString(), GlobalVariables.token);
                        }
                    }).start();

                    //ocultar teclado
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard using the password field's window token. This runs
                    // right after the thread starts, without waiting for the login result.
                    imm.hideSoftInputFromWindow(txtClave.getWindowToken(), 0);
                }
            }
        });

        btn_Forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!GlobalVariables.working.equals("")){
                    Snackbar.make(SplashActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else{
                    // Replacing with addToBackStack(null) lets the back button return to this
                    // login screen; the register button below does the same.
                    Fragment newFragment = new OlvideMiClaveFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.splash_container, newFragment).addToBackStack(null).commit();
                }
            }
        });

        btn_Register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!GlobalVariables.working.equals("")){
                    Snackbar.make(SplashActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else{
                    RegisterFragment newFragment = new RegisterFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.splash_container, newFragment).addToBackStack(null).commit();
                }
            }
        });

        return v;
    }

    /**
     * Handles the login answer. Only a ResponseLogin whose message is exactly "ok" goes on to the
     * profile fetch. That path returns before the working state is cleared at the end, so the
     * progress bar stays on. Any other message, or a null result with its error text, resets
     * actualProcess and ends the working state.
     */
    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null){
            if (((ResponseLogin) vs_data).getMsg().equals("ok")){

                GlobalVariables.setUserId(((ResponseLogin) vs_data).getUserId());
                // After a successful login the token is read again from Firebase, replacing any
                // value stored before the request.
                GlobalVariables.token = FirebaseInstanceId.getInstance().getToken();
                //obtenemos los datos del usuario y ya vamos a la aplicación
                GetUserAndGoMain();
                // busy until UserProfileLoaded, which clears it
                return;
            }
            else{
                // The server's message is shown with a single quote in front of it.
                Snackbar.make(SplashActivity.parentView, "'" + ((ResponseLogin) vs_data).getMsg(), Snackbar.LENGTH_SHORT).show();

                //separado por que no va al main
                actualProcess = "";
            }
        }
        else{
            if (vsErrorMessage != ""){
                Snackbar.make(SplashActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
            actualProcess = "";
        }
        GlobalVariables.setWorking(false, SplashActivity.progress_bar);
    }

    /**
     * Marks the app busy again and fetches, on a new thread, the profile for the id of
     * GlobalVariables.usuario. The result arrives in UserProfileLoaded. GlobalVariables.usuario
     * must be non-null when the thread runs.
     */
    public void GetUserAndGoMain(){

        GlobalVariables.setWorking(true, SplashActivity.progress_bar);

        new Thread(new Runnable() {
            public void run() {
                // a potentially time consuming task
                UserProfileViewModel.fetch(getContext(), LoginFragment.this, GlobalVariables.usuario.getId());
            }
        }).start();
    }

    /**
     * Stores the fetched profile and opens MainActivity. If the object is not a Usuario, the cast
     * throws. That exception's message is shown, it is logged to Crashlytics, and the method
     * returns after clearing the busy state, without navigating. After a successful navigation
     * actualProcess stays "fetch", so this fragment keeps answering later login taps with
     * "procesando...".
     */
    @Override
    public void UserProfileLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null){
            try {
                GlobalVariables.usuario = (Usuario) vs_data;
            }
            catch (Exception ex){
                //es error por que no pudo convertir el objeto al tipo esperado, por eso cerramos sin poder dejar el cambio hecho y mostramos el error
                GlobalVariables.ShowSnackbar(ex.getMessage());

                GlobalVariables.setWorking(false, SplashActivity.progress_bar);
                actualProcess = "";

                ex.printStackTrace();
                Crashlytics.logException(ex);

                return;
            }

            Intent intent = new Intent(getContext(), MainActivity.class);
            startActivity(intent);
        }
        else{
            Snackbar.make(SplashActivity.parentView, "No se pudo obtener los datos del usuario", Snackbar.LENGTH_LONG).show();
            actualProcess = "";
        }
        GlobalVariables.setWorking(false, SplashActivity.progress_bar);
    }

}
