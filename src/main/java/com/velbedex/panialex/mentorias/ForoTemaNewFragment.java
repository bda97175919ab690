/*
 * Shows a form for creating a new topic in one forum category and sends it in the background.
 * onCreateView reads the category id, window title and color from the fragment arguments, paints
 * the header, and wires Send and Cancel; both buttons refuse while GlobalVariables.working is
 * non-empty. Send checks that title and detail are filled, marks the app busy, and starts a thread
 * that calls ForoTemaNewViewModel.fetch with this fragment as the GenericCallback. CallbackLoaded
 * then reads the ResponseOk message, goes back on "ok", and clears the busy state at its end.
 */
package com.velbedex.panialex.mentorias;

import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.ForoTemaNewViewModel;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;

public class ForoTemaNewFragment extends Fragment implements GenericCallback
{

    // region Declarations
    TextView txtTitulo, txtDetalle;
    Button btnEnviar, btnCancelar;

    int id_foto_cat;
    String titulo;
    String strColor;

    TextView txtWindow;
    ConstraintLayout clWindow;
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_foro_tema_new, container, false);

        txtTitulo   = (TextView) v.findViewById(R.id.txtTituloI);
        txtDetalle  = (TextView) v.findViewById(R.id.txtDetalleTitle);
        btnEnviar   = (Button) v.findViewById(R.id.btEnviar);
        btnCancelar = (Button) v.findViewById(R.id.btnCancelar);
        txtWindow   = (TextView) v.findViewById(R.id.txt_window);
        clWindow    = (ConstraintLayout) v.findViewById(R.id.cl_titulo);

        Bundle bundle = this.getArguments();

        // The key read is "id_foro_cat", stored in id_foto_cat; getInt returns 0 when the key is
        // absent, and the branch below treats 0 as no category.
        id_foto_cat = bundle.getInt("id_foro_cat");
        titulo      = bundle.getString("Titulo");
        strColor    = bundle.getString("color");

        txtWindow.setText(titulo);
        // strColor must be a string Color.parseColor accepts, such as "#RRGGBB"; a null or
        // unparsable value throws here, before any listener is set.
        clWindow.setBackgroundColor(Color.parseColor(strColor));

        if(id_foto_cat==0)
        {
            Toast.makeText(getContext(), "bundle = 0", Toast.LENGTH_SHORT).show();
            // Returning null leaves the fragment with no view, so for category 0 no form appears
            // and only the toast is shown.
            v = null;
        }
        else
        {

            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-empty working string is the busy message of a request already running;
                    // it is shown instead of starting a second send.
                    if (!GlobalVariables.working.equals("")) {
                        Toast.makeText(getContext(), GlobalVariables.working, Toast.LENGTH_LONG).show();
                    } else if (txtTitulo.getText().toString().isEmpty()) {
                        Toast.makeText(getContext(), "Debe cargar un titulo", Toast.LENGTH_SHORT).show();
                    } else if (txtDetalle.getText().toString().isEmpty()) {
                        Toast.makeText(getContext(), "Debe cargar un detalle", Toast.LENGTH_SHORT).show();
                    } else {
                        // The busy state is raised on the UI thread before the worker starts, so a
                        // second tap while the request runs takes the first branch.
                        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Title and detail are read inside the worker when it runs, and
                                // this fragment is passed as the callback, so the reply comes back
                                // through CallbackLoaded below.
                                ForoTemaNewViewModel.fetch(getContext(), ForoTemaNewFragment.this, txtTitulo.getText().toString(), txtDetalle.getText().toString(), id_foto_cat);
                            }
                        }).start();
                    }

                }
            });

            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel is refused while a send is in progress; otherwise it pops this form
                    // off the back stack and returns to the previous screen.
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    } else
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            });
        }

        return v;
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage)
    {
        // A non-null vs_data is cast to ResponseOk; a wrong type or a null msg throws and lands in
        // the catch, which shows the exception message instead.
        if (vs_data != null) {
            try {
                ResponseOk responseOk = (ResponseOk) vs_data;
                // Only a msg of exactly "ok" counts as success and closes the form; any other msg
                // is shown to the user and the form stays open for another try.
                if (responseOk.getMsg().equals("ok")) {
                    Snackbar.make(MainBackActivity.parentView, "Datos enviados con exito", Snackbar.LENGTH_SHORT).show();
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                } else {
                    Snackbar.make(MainBackActivity.parentView, responseOk.getMsg(), Snackbar.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                GlobalVariables.ShowSnackbar(e.getMessage());
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        } else {
            // With no data, the error text is shown only when it is not empty.
            if (vsErrorMessage != "")
                GlobalVariables.ShowSnackbar(vsErrorMessage);
        }

        // Reached after the success, failure and exception branches alike, so Send and Cancel
        // accept taps again.
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }
}
