/*
 * Registration screen: it reads name, surname, ID number, e-mail, the password twice, a date and a
 * role from the inflated layout, checks them in a fixed order, and sends them through
 * RegisterViewModel.fetch with this fragment as the callback. GlobalVariables.working acts as a
 * shared busy text: while it is non-empty, each button shows it instead of acting. It is set
 * before the request and cleared in CallbackLoaded. A successful reply, cancel or back returns to
 * login through the hosting SplashActivity, whose parentView anchors the snackbars.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.RegisterViewModel;

public class RegisterFragment extends Fragment implements GenericCallback {

    RadioButton rbEmprendidor, rbInvitado, rbMentor;
    Context context;
    EditText txt_nombre;
    EditText txt_apellido;
    EditText txt_ci;
    EditText txt_email;
    EditText txt_clave;
    EditText txt_clave2;
    DatePicker txt_fecha;
    Button btn_register;
    Button btn_canel;
    ConstraintLayout btn_back;

    /**
     * A second busy guard local to this fragment; a non-empty value blocks register and goBack
     * with "procesando...". The callback resets it to empty on every outcome.
     */
    private String actualProcess = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        context = getContext();

        //inicia las variables q contiene el view
        txt_nombre = (EditText) v.findViewById(R.id.txtNombre);
        txt_apellido = (EditText) v.findViewById(R.id.txt_apellido);
        txt_ci = (EditText) v.findViewById(R.id.txt_ci);
        txt_email = (EditText) v.findViewById(R.id.txtEmail);
        txt_clave = (EditText) v.findViewById(R.id.txt_clave);
        txt_clave2 = (EditText) v.findViewById(R.id.txt_clave2);
        txt_fecha = (DatePicker) v.findViewById(R.id.txt_fecha);
        btn_register = (Button) v.findViewById(R.id.btn_register);
        btn_canel = (Button) v.findViewById(R.id.btn_cancel);
        btn_back = (ConstraintLayout) v.findViewById(R.id.bt_back);

        rbEmprendidor = (RadioButton) v.findViewById(R.id.rbEmprendedor);
        rbMentor = (RadioButton) v.findViewById(R.id.rbMentor);
        rbInvitado = (RadioButton) v.findViewById(R.id.rbInvitado);

        // Presets the picker to the current day as given by GlobalVariables.
        txt_fecha.updateDate(GlobalVariables.Date_getCurrentYear(), GlobalVariables.Date_getCurrentMonth(),GlobalVariables.Date_getCurrentDay());
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run top to bottom and only the first failing one is reported, so each tap
                // shows one message; the shared busy text comes before all field errors.
                if (!GlobalVariables.working.equals("")){
                    Snackbar.make(SplashActivity.parentView, GlobalVariables.working,Snackbar.LENGTH_LONG).show();
                } else if (!actualProcess.isEmpty()){
                    Snackbar.make(SplashActivity.parentView, "procesando...", Snackbar.LENGTH_SHORT).show();
                } else if (txt_nombre.getText().toString().isEmpty()) {
                    Snackbar.make(SplashActivity.parentView, "Debe escribir un nombre", Snackbar.LENGTH_SHORT).show();
                } else if (txt_apellido.getText().toString().isEmpty()) {
                    Snackbar.make(SplashActivity.parentView, "Debe escribir un apellido", Snackbar.LENGTH_SHORT).show();
                } else if (txt_ci.getText().toString().isEmpty()) {
                    Snackbar.make(SplashActivity.parentView, "Debe escribir una cedula", Snackbar.LENGTH_SHORT).show();
                } else if (txt_email.getText().toString().isEmpty()) {
                    Snackbar.make(SplashActivity.parentView, "Debe escribir un e-mail", Snackbar.LENGTH_SHORT).show();
                } else if (txt_email.getText().toString().indexOf("@")==-1|| txt_email.getText().toString().indexOf(".")==-1) {
                    Snackbar.make(SplashActivity.parentView, "Debe escribir un e-mail valido", Snackbar.LENGTH_SHORT).show();
                } else if (txt_clave.getText().toString().isEmpty()) {
                    Snackbar.make(SplashActivity.parentView, "Debe escribir una clave", Snackbar.LENGTH_SHORT).show();
                } else if (txt_clave2.getText().toString().isEmpty()) {
                    Snackbar.make(SplashActivity.parentView, "Debe repetir la clave", Snackbar.LENGTH_SHORT).show();
                } else if (!txt_clave.getText().toString().equals(txt_clave2.getText().toString())) {
                    Snackbar.make(SplashActivity.parentView, "Las claves no coinciden", Snackbar.LENGTH_SHORT).show();
                } else if (txt_email.getText().toString().indexOf(" ")>-1) {
                    Snackbar.make(SplashActivity.parentView, "El e-mail no puede tener espacios vacios", Snackbar.LENGTH_SHORT).show();
                } else {
                    // Role letter from the first checked radio button in the order E, I, M; if
                    // none is checked an empty string is sent.
                    String rol="";

                    if (rbEmprendidor.isChecked()){
                        rol="E";
                    } else if (rbInvitado.isChecked()){
                        rol="I";
                    } else if (rbMentor.isChecked()){
                        rol="M";
                    }

                    // Marks the app busy before the request so later taps on any of the three
                    // controls are refused until CallbackLoaded clears it.
                    GlobalVariables.setWorking(true,SplashActivity.progress_bar);
                    // Both password fields are sent even though they already matched above; the
                    // picker date goes through DatePikerToStryyyyMMdd with "-" as separator.
                    RegisterViewModel.fetch(getContext(), RegisterFragment.this, txt_email.getText().toString(), txt_clave.getText().toString(), txt_clave2.getText().toString(), txt_ci.getText().toString(), txt_nombre.getText().toString(), txt_apellido.getText().toString(), GlobalVariables.DatePikerToStryyyyMMdd(txt_fecha,"-"), rol);
                }

            }
        });
        btn_canel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel and back behave the same way: blocked while the shared busy text is set,
                // otherwise handed to goBack, which adds the local actualProcess check.
                if (!GlobalVariables.working.equals("")){
                    Snackbar.make(SplashActivity.parentView, GlobalVariables.working,Snackbar.LENGTH_LONG).show();
                } else {
                    goBack();
                }
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals("")){
                    Snackbar.make(SplashActivity.parentView, GlobalVariables.working,Snackbar.LENGTH_LONG).show();
                } else {
                    goBack();
                }
            }
        });
        // Resizing the window for the soft keyboard keeps the lower fields and buttons reachable
        // while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return v;
    }

    /**
     * The cast means this fragment must be hosted by SplashActivity.
     */
    void goBack(){
        if (!actualProcess.isEmpty()) {
            Snackbar.make(SplashActivity.parentView, "procesando...", Snackbar.LENGTH_SHORT).show();
        } else {
            ((SplashActivity)getContext()).GoLogin();
        }

    }


    /**
     * vs_data is either a ResponseOk or null with an error text; a server message other than "ok"
     * is shown with a leading quote and the user stays on the form.
     */
    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {

        if (vs_data!=null){
            if (((ResponseOk) vs_data).getMsg().equals("ok")){

                ((SplashActivity)getContext()).GoLogin();
                actualProcess = "";
                String vsMesage = "Registrado con exito";
                Snackbar.make(SplashActivity.parentView, vsMesage, Snackbar.LENGTH_SHORT).show();
            } else {
                String vsMesage = "'"+((ResponseOk) vs_data).getMsg();
                Snackbar.make(SplashActivity.parentView, vsMesage, Snackbar.LENGTH_SHORT).show();
                actualProcess = "";
            }
        } else {
            // With no data, a snackbar appears only for a supplied error text; the local guard is
            // cleared either way.
            if (vsErrorMessage != ""){
                Snackbar.make(SplashActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
            actualProcess="";
        }
        // Runs on every path so the shared busy state and progress bar are switched off after each
        // reply.
        GlobalVariables.setWorking(false,SplashActivity.progress_bar);
    }



}
