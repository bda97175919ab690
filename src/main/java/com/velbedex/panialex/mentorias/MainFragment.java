/*
 * Builds the app's home screen: it inflates the layout, starts a background fetch of the
 * front-page news and, for users of one role, a background check for new messages. Results come
 * back through two callbacks: CallbackLoaded fills the news list and CallbackAceptarLoaded turns
 * on the new-message indicator in MainActivity. Both callbacks clear the shared GlobalVariables
 * working flag, which the news thread sets before fetching. The forum and proformas tiles refuse
 * to open while that flag holds non-empty text and show that text in a Snackbar instead. A banner
 * appears when the company's version code is higher than the app's own.
 */
package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.adapters.PortadaListPortadasAdapter;
import com.velbedex.panialex.mentorias.models.Portada;
import com.velbedex.panialex.mentorias.models.ResponseChkMsg;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.Check_mensaje;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackAceptar;
import com.velbedex.panialex.mentorias.view.models.PortadaViewModel;

/**
 * Implements both callback types so one instance receives the news result and the message-check
 * result.
 */
public class MainFragment extends Fragment implements GenericCallback, GenericCallbackAceptar {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    ConstraintLayout bt_foro;
    String actualProcess = "";
    /**
     * Kept as a field so CallbackLoaded can find the RecyclerView after onCreateView has returned.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        ((MainActivity)getContext()).SetWindowTitle("");
        // The fetch runs off the main thread. The working flag is set first so the tile click
        // handlers treat the screen as busy until a callback clears it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    GlobalVariables.setWorking(true, MainActivity.progress_bar);
                    // MainFragment.this is passed as the GenericCallback, so the news result
                    // arrives in CallbackLoaded.
                    PortadaViewModel.fetch(getContext(), MainFragment.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        };
        thread.start();

        // Passing this as the GenericCallbackAceptar routes the message-check result to
        // CallbackAceptarLoaded.
        chkMsg(getContext(), this);

        bt_foro = (ConstraintLayout) rootView.findViewById(R.id.mForo);
        bt_foro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty working string means idle. Any other text is a busy message, and it is
                // shown instead of navigating.
                if (!GlobalVariables.working.equals(""))
                    Snackbar.make(MainActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                else {
                    Intent myIntent = new Intent(getContext(), MainBackActivity.class);
                    Bundle args = new Bundle();
                    // The "to" extra carries the name of the fragment for MainBackActivity to
                    // read.
                    args.putString("to", "ForoCategoriasFragment");
                    myIntent.putExtras(args);
                    startActivity(myIntent);
                }
            }
        });

        final ConstraintLayout bnt_proformas = (ConstraintLayout) rootView.findViewById(R.id.mProformas);
        // Guests lose the proformas tile. Its listener is still attached, but a GONE view receives
        // no clicks.
        if (GlobalVariables.isInvitado(getContext())) {
            bnt_proformas.setVisibility(View.GONE);
        }
        bnt_proformas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals(""))
                    Snackbar.make(MainActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                else {
                    Intent myIntent = new Intent(getContext(), MainBackActivity.class);
                    Bundle args = new Bundle();
                    args.putString("to", "ProformasGruposFragment");
                    myIntent.putExtras(args);
                    startActivity(myIntent);
                }
            }
        });

        // Any exception while reading the version codes is logged, and the view is still returned.
        try {
            ConstraintLayout clAlertaVersion = (ConstraintLayout) rootView.findViewById(R.id.alertaOldVersion);
            // For example, a company code of 12 against an app code of 10 shows the banner, while
            // equal codes hide it.
            if (GlobalVariables.empresa.getVersion_code() > GlobalVariables.version_code) {
                clAlertaVersion.setVisibility(View.VISIBLE);
            } else {
                clAlertaVersion.setVisibility(View.GONE);
            }
            Log.i("MainFragment", "GlobalVariables Empresa version code " + GlobalVariables.empresa.getVersion_code());
            Log.i("MainFragment", "GlobalVariables version code " + GlobalVariables.version_code);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return rootView;
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null) {
            try {
                // If the fetch delivered some other type, this cast throws. The catch then tries
                // ResponseOk's message, then plain toString, to build the Snackbar text.
                Portada portadata = (Portada) vs_data;
                mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_news);
                if (mRecyclerView == null) {
                    Snackbar.make(MainActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                    // This early return also skips the setWorking(false) call at the end of the
                    // method.
                    return;
                }
                mRecyclerView.setHasFixedSize(true);

                // Set layout manager
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);

                // Set adapter
                mAdapter = new PortadaListPortadasAdapter(PortadaViewModel.portadaMain, getActivity());
                mRecyclerView.setAdapter(mAdapter);
            } catch (Exception e) {
                try {
                    ResponseOk msg = (ResponseOk) vs_data;
                    GlobalVariables.ShowSnackbar(msg.getMsg() + " - " + e.getMessage());
                } catch (Exception ee) {
                    try {
                        GlobalVariables.ShowSnackbar(vs_data.toString() + " - " + ee.getMessage());
                    } catch (Exception eee) {
                        GlobalVariables.ShowSnackbar(eee.getMessage());
                        eee.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        } else {
            // Null data means failure. The error text is shown as LENGTH_LONG, and
            // actualProcess is reset.
            if (vsErrorMessage != "")
                Snackbar.make(MainActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            actualProcess = "";
        }
        // Clears the busy flag and hides progress on every path except the missing-RecyclerView
        // return above.
        GlobalVariables.setWorking(false, MainActivity.progress_bar);
    }

    @Override
    public void CallbackAceptarLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null) {
            try {
                ResponseChkMsg msg = (ResponseChkMsg) vs_data;
                if (msg != null) {
                    if (msg.getNuevo_mensaje() != null) {
                        // Only the exact text "si" turns the indicator on. Nothing in this method
                        // turns it off.
                        if (msg.getNuevo_mensaje().equals("si")) {
                            MainActivity.ShowNewMessageEnable(true);
                        }
                    }
                }
            } catch (Exception e) {
                try {
                    ResponseOk msg = (ResponseOk) vs_data;
                    // Here the failure is only logged, unlike the news callback, which shows it in
                    // a Snackbar.
                    Log.e("Error", msg.getMsg() + " - " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception ee) {
                    try {
                        Log.e("Error", vs_data.toString() + " - " + ee.getMessage());
                        ee.printStackTrace();
                    } catch (Exception eee) {
                        Log.e("Error", eee.getMessage());
                        eee.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        } else {
            if (vsErrorMessage != "")
                Snackbar.make(MainActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            actualProcess = "";
        }
        // Clears the working flag even though the message check never set it, so a news load still
        // in progress is no longer reported as busy.
        GlobalVariables.setWorking(false, MainActivity.progress_bar);
    }

    /**
     * If no user is stored, the app restarts and no check runs. Otherwise only users for whom
     * isRolMEA returns true get a background Check_mensaje.fetch, whose result goes to the given
     * callback.
     */
    public static void chkMsg(final Context veContext, final GenericCallbackAceptar veCallbackAceptar) {
        if (GlobalVariables.chkUserIsNull(veContext)) {
            MainActivity.restart();
        } else {
            if (GlobalVariables.isRolMEA(veContext)) {
                Thread chk_msg = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Check_mensaje.fetch(veContext, veCallbackAceptar);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    }
                };
                chk_msg.start();
            }
        }
    }
}
