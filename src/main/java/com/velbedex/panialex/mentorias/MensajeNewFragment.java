/*
 * Builds and sends a new message from a title and text form, picking the recipient from the "to"
 * argument: "Admin", "Promocionar", "MensajesProfile", or anything else (including absent), which
 * uses the recipient id and name that MensajeNewPagerFragment stored in its static fields. The
 * send button validates the form, turns on the shared busy state, then calls
 * MensajeNewViewModel.fetch on a new thread. The result comes back through CallbackLoaded, which
 * clears the busy state and opens the messages screen on success. While GlobalVariables.working is
 * non-empty, both buttons only show that text.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.MensajeNewViewModel;
import com.velbedex.panialex.mentorias.view.models.UserProfileViewModel;

/**
 * Implements GenericCallback so the view model can report the send result back through
 * CallbackLoaded.
 */
public class MensajeNewFragment extends Fragment implements GenericCallback {

    EditText txtTexto;
    EditText txtTitulo;
    TextView txtPara;
    Bundle bundle;

    private int page;
    private String title;

    public MensajeNewFragment(){}

    /**
     * Stores only "page" and "title", so a fragment built here (as the pager does) has no "to"
     * argument and takes the default recipient branch.
     */
    public static MensajeNewFragment newInstance(int page, String title) {
        MensajeNewFragment fragment = new MensajeNewFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created with
        // arguments, as newInstance does.
        page = getArguments().getInt("page", 0);
        title = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mensaje_new, container, false);

        bundle = getArguments();

        // The pager's static recipient id matters only in the default mode, so it is checked only
        // there; a value of 0 or less shows an error but the form is still built.
        if (!"Admin".equals(bundle.getString("to")) && !"MensajesProfile".equals(bundle.getString("to")) && !"Promocionar".equals(bundle.getString("to"))) {
            if (MensajeNewPagerFragment.toUser_id<1)
                GlobalVariables.ShowSnackbar("Error no se puede obtener el user_id");
        }

        txtTitulo = (EditText) v.findViewById(R.id.txtTituloI);
        txtTexto = (EditText) v.findViewById(R.id.txtMensajeReu);
        txtPara = (TextView) v.findViewById(R.id.txtPara);

        // Promotion requests get a fixed, locked title, which also means the empty-title check
        // never blocks them.
        if ("Promocionar".equals(bundle.getString("to"))){
            txtTitulo.setEnabled(false);
            txtTitulo.setText("Solicitud de promoción");
        }

        if ("Admin".equals(bundle.getString("to"))) {
            txtPara.setText(bundle.getString("to"));
            // Only the Admin and Promocionar modes clear the busy indicator here; the other two
            // modes only set the window title.
            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
            ((MainBackActivity) getContext()).SetWindowTitle("Mensaje nuevo");
        }
        else if("Promocionar".equals(bundle.getString("to"))) {
            txtPara.setText("Admin");
            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
        }
        else if ("MensajesProfile".equals(bundle.getString("to"))) {
            txtPara.setText(UserProfileViewModel.usuario.getNombre());
            ((MainBackActivity) getContext()).SetWindowTitle("Mensaje nuevo");
        }
        else {
            txtPara.setText(MensajeNewPagerFragment.toUserName);
            ((MainBackActivity) getContext()).SetWindowTitle("Mensaje nuevo");
        }

        Button btEnviear = (Button) v.findViewById(R.id.btEnviar);
        Button btCancelar = (Button) v.findViewById(R.id.bt_cancelar);

        // The recipient mode is kept for the click handler
        final String to = bundle.getString("to");

        btEnviear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty GlobalVariables.working means the click shows that text and sends
                // nothing.
                if (!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                } else {
                    if (txtTitulo.getText().toString().isEmpty())
                    {
                        GlobalVariables.ShowSnackbar("Debe escribir un titulo");
                    }
                    else if (txtTexto.getText().toString().isEmpty()) {
                        GlobalVariables.ShowSnackbar("Debe escribir un mensaje");
                    }
                    else {
                        // Admin and Promocionar send the same request: recipient user id 0 and the
                        // company admin id as the last argument. MensajesProfile sends the profile
                        // user's id in that same last position, and the default mode sends
                        // MensajeNewPagerFragment.toUser_id as the third argument with 0 last.
                        if ("Admin".equals(to)) {
                            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                            // fetch runs on a worker thread, and the title and text are read when
                            // that thread runs rather than at click time.
                            new Thread(new Runnable() {
                                public void run() {
                                    Log.i("mensaje","to admin " );
                                    MensajeNewViewModel.fetch(getContext(), MensajeNewFragment.this, 0,
                                            txtTitulo.getText().toString(),
                                            txtTexto.getText().toString(),
                                            "",
                                            GlobalVariables.empresa.getAdmin_id());
                                }
                            }).start();
                        }
                        else if("Promocionar".equals(to)) {
                            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                            new Thread(new Runnable() {
                                public void run() {
                                    MensajeNewViewModel.fetch(getContext(), MensajeNewFragment.this, 0,
                                            txtTitulo.getText().toString(),
                                            txtTexto.getText().toString(),
                                            "",
                                            GlobalVariables.empresa.getAdmin_id());
                                }
                            }).start();
                        }
                        else if ("MensajesProfile".equals(to)) {
                            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                            new Thread(new Runnable() {
                                public void run() {
                                    MensajeNewViewModel.fetch(getContext(), MensajeNewFragment.this, 0,
                                            txtTitulo.getText().toString(),
                                            txtTexto.getText().toString(),
                                            "",
                                            UserProfileViewModel.usuario.getId());
                                }
                            }).start();
                        }
                        else {
                            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                            new Thread(new Runnable() {
                                public void run() {
                                    MensajeNewViewModel.fetch(getContext(), MensajeNewFragment.this, MensajeNewPagerFragment.toUser_id,
                                            txtTitulo.getText().toString(),
                                            txtTexto.getText().toString(),
                                            "",
                                            0);
                                }
                            }).start();
                        }
                    }
                }
            }
        });

        // Leaving is blocked while a send is in progress, so the screen is not closed before
        // CallbackLoaded runs.
        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals("")) {
                    GlobalVariables.ShowSnackbar(GlobalVariables.working);
                } else {
                    MainBackActivity.goBackMain(getFragmentManager(), getContext());
                }
            }

        });
        // The arguments are kept, so a view recreated by this instance keeps its recipient mode.
        return v;
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        // Non-null data means the send succeeded. Busy state is cleared before GoMsg, and any
        // exception from the navigation is logged, shown and reported to Crashlytics instead of
        // being thrown.
        if (vs_data!=null){
            try {
                GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                MainBackActivity.GoMsg();
            }
            catch (Exception ex)
            {
                Log.d("Debug", ex.getMessage());
                GlobalVariables.ShowSnackbar(ex.getMessage());
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        }
        else if (vsErrorMessage!=""){
            GlobalVariables.ShowSnackbar(vsErrorMessage);
        }
        // Runs on every outcome, so a failed send or a navigation error still releases the busy
        // state and re-enables both buttons.
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }
}
