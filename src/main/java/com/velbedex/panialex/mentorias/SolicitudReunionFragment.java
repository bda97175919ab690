/*
 * Meeting request form: the user picks a date and time and writes a message, and sending passes
 * them to MensajeNewViewModel.solicitudReunion for the recipient in
 * MensajeNewPagerFragment.toUser_id, with this fragment as callback. The shared busy text in
 * GlobalVariables blocks both buttons while a request runs; it is set before the call and cleared
 * at the end of CallbackLoaded. On an "ok" reply MainBackActivity is started, and cancel pops the
 * back stack instead.
 */
package com.velbedex.panialex.mentorias;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.MensajeNewViewModel;

public class SolicitudReunionFragment extends Fragment implements GenericCallback {


    DatePicker txtFecha;
    TimePicker txtHora;
    EditText txtMensaje;
    Button btnEnviar, btnCancelar;

    String TAG = "SolicitudReunionFragment";
    private int page;
    private String title;
    /**
     * Factory that stores page and title in the arguments bundle; onCreate reads them back, so
     * instances need to come from here for getArguments() to be non-null.
     */
    public static SolicitudReunionFragment newInstance(int page, String title) {
        SolicitudReunionFragment fragment = new SolicitudReunionFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Page defaults to 0 if the key is absent.
        page = getArguments().getInt("page", 0);
        title = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_solicitud_reunion, container, false);

        txtFecha = (DatePicker)v.findViewById(R.id.txtfecha);
        txtHora = (TimePicker)v.findViewById(R.id.txtHora);
        txtMensaje = (EditText) v.findViewById(R.id.txtMensajeReu);
        btnEnviar = (Button)v.findViewById(R.id.btEnviar);
        btnCancelar = (Button)v.findViewById(R.id.bt_cancelar);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals("")){
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working,Snackbar.LENGTH_LONG).show();
                } else {
                    GlobalVariables.setWorking(true,MainBackActivity.progress_bar);
                    // Picker months are zero-based, so one is added: March reads as 2 and is
                    // passed as 3. The same date and time are sent twice, once inside the "Agenda
                    // ..." subject with "/" and ":" separators, and once as a "-" separated date
                    // plus a time with seconds fixed at 0.
                    MensajeNewViewModel.solicitudReunion(getContext(),SolicitudReunionFragment.this, MensajeNewPagerFragment.toUser_id, "Agenda "+GlobalVariables.dateToStrddMMyyyy(txtFecha.getYear(), txtFecha.getMonth()+1, txtFecha.getDayOfMonth(),"/") + " " + GlobalVariables.timeToStrhhnn(txtHora.getCurrentHour(),txtHora.getCurrentMinute(),":"), txtMensaje.getText().toString(), GlobalVariables.dateToStryyyyMMdd(txtFecha.getYear(), txtFecha.getMonth()+1, txtFecha.getDayOfMonth(),"-") + " "+ GlobalVariables.timeToStrhhnnss(txtHora.getCurrentHour(),txtHora.getCurrentMinute(),0,":"));
                }
            }
        });
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals("")){
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working,Snackbar.LENGTH_LONG).show();
                } else {
                    // Returns to the previous fragment at once instead of on a later frame.
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });
        return v;
    }


    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        // The try covers the cast to ResponseOk and the activity start; any exception is logged
        // and sent to Crashlytics instead of crashing the screen.
        try {
            if (vs_data!=null){

                if (((ResponseOk) vs_data).getMsg().equals("ok")){
                    Intent myIntent = new Intent(getContext(), MainBackActivity.class);
                    Bundle b = new Bundle();
                    // The "to" extra carries the value MensajesFragment for MainBackActivity to
                    // read.
                    b.putString("to", "MensajesFragment");
                    myIntent.putExtras(b);
                    startActivity(myIntent);
                } else {
                    GlobalVariables.ShowSnackbar(((ResponseOk) vs_data).getMsg());
                }
            } else {
                // An empty error text shows nothing; the busy state is still cleared below.
                if (!vsErrorMessage.isEmpty()){
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
                }
            }
        }catch(Exception e){
            Log.e("CallbackLoaded",TAG + " " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Sits outside the try so the busy state and progress bar are reset even after a caught
        // exception.
        GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
    }


    /**
     * The same back-stack pop as the cancel button, but without the busy check.
     */
    public void goBack(){
       getActivity().getSupportFragmentManager().popBackStackImmediate();
    }
}
