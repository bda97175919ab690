/*
 * Loads the detail lines of one proforma chosen by the arguments bundle and lets the user send
 * them or leave. onCreateView reads the bundle and starts ProformaDetalleViewModel.fetch on a
 * worker thread. The scroll container stays hidden until CallbackLoaded binds the static
 * ProformaDetalleViewModel.proformasDetalles array. The send button passes that same array, with
 * grupo_id, mentoria_nro, titulo and a timestamp, to ProformasHistoricosSave. Its reply arrives in
 * ProformasHistoricosLoaded, which closes the screen only on "ok". While the shared busy state is
 * set, both buttons refuse to act and show its message instead.
 */
package com.velbedex.panialex.mentorias;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ScrollView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.adapters.ProformaDetListAdapter;
import com.velbedex.panialex.mentorias.models.ProformaDetalle;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.ProformaDetalleViewModel;
import com.velbedex.panialex.mentorias.view.models.ProformasHistoricosSave;
import com.velbedex.panialex.mentorias.view.models.ProformasHistoricosSaveCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ProformaFragment extends Fragment
        implements GenericCallback, ProformasHistoricosSaveCallback, AbsListView.OnScrollListener {

    /**
     * This field is static and set from each bundle, so the send button checks the value from the
     * most recently opened proforma; only "P" and "C" may be sent.
     */
    public static String proforma_estado;
    /**
     * This field is static and set from the bundle, and in this class it is only logged.
     */
    public static int agenda_id;
    Button btnEnviar;
    Button btnCancelar;
    int proforma_pos;
    int proforma_id;
    int mentoria_nro;
    int grupo_id;
    String titulo;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    View rootView;

    ScrollView sl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_proforma, container, false);

        ((MainBackActivity) getContext()).SetWindowTitle("Proforma");

        // The content stays hidden until CallbackLoaded has a valid result, so a failed load never
        // shows a partly filled form.
        sl = rootView.findViewById(R.id.sl);
        sl.setVisibility(View.GONE);

        btnEnviar = rootView.findViewById(R.id.btEnviar);
        btnCancelar = rootView.findViewById(R.id.bt_cancelar);

        btnCancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving is blocked while a fetch or save is still in flight, and the pending
                // message is shown instead.
                if (!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        });

        // With no arguments, no fetch starts and the busy state is never set, so the content stays
        // hidden and only the snackbar appears.
        Bundle bundle = getArguments();
        if (bundle != null) {
            proforma_pos = bundle.getInt("pos");
            proforma_id = bundle.getInt("proforma_id");
            proforma_estado = bundle.getString("proforma_estado");
            mentoria_nro = bundle.getInt("mentoria_nro");
            grupo_id = bundle.getInt("grupo_id");
            titulo = bundle.getString("titulo");
            agenda_id = bundle.getInt("agenda_id");
            Log.i("debug", "agenda id " + String.valueOf(agenda_id));
            // The fetch is keyed by proforma_id, the list position and mentoria_nro, and its
            // result comes back in CallbackLoaded.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ProformaDetalleViewModel.fetch(getContext(), ProformaFragment.this,
                            proforma_id,
                            proforma_pos,
                            mentoria_nro);
                }
            }).start();
            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        } else {
            Snackbar.make(MainBackActivity.parentView, "bundle = null", Snackbar.LENGTH_SHORT).show();
        }

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                } else {
                    // Only proformas in state "P" or "C" are sent; any other state shows the
                    // message and sends nothing.
                    if (!proforma_estado.equals("P") && !proforma_estado.equals("C")) {
                        Snackbar.make(MainBackActivity.parentView, "Solo se puede guardar los Pendientes", Snackbar.LENGTH_LONG).show();
                    } else {
                        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The timestamp is the device's current local time, formatted as
                                // year-month-day and 24-hour time with seconds.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String strFecha = sdf.format(Calendar.getInstance().getTime());

                                // The lines sent are the shared
                                // ProformaDetalleViewModel.proformasDetalles array, the same array
                                // the list adapter was built on.
                                ProformasHistoricosSave.fetch(getContext(), ProformaFragment.this,
                                        ProformaDetalleViewModel.proformasDetalles,
                                        grupo_id,
                                        strFecha,
                                        mentoria_nro,
                                        titulo);

                            }
                        }).start();
                    }

                }
            }
        });

        // All five toolbar buttons are hidden on this screen.
        MainBackActivity.ToolbarBtnsMan(false, false, false, false, false);

        return rootView;
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        // A result counts as loaded only when vs_data is set and no error text came with it; both
        // null and empty messages count as no error.
        if (vs_data != null && (vsErrorMessage == null || vsErrorMessage.isEmpty())) {
            try {
                sl.setVisibility(View.VISIBLE);
                mRecyclerView = rootView.findViewById(R.id.rv);
                if (mRecyclerView == null) {
                    Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // After the layout is set up, the recycled-view pool is told to keep no views of
                // type 1. Rows of that type that scroll away are then dropped and built afresh
                // instead of being reused.
                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);
// setMaxRecycledViews
                mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
// Check the payload type before binding the adapter
                ProformaDetalle[] proformasDetalles = null;
                try {
                    // A payload of another type throws ClassCastException here, which is shown and
                    // reported before the method returns without binding.
                    proformasDetalles = (ProformaDetalle[]) vs_data;
                } catch (Exception ex) {
                    GlobalVariables.ShowSnackbar(ex.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                    return;
                }
                // The adapter takes the view model's static array rather than the cast local, so
                // the view model must have stored the lines there before calling back.
                mAdapter = new ProformaDetListAdapter(ProformaDetalleViewModel.proformasDetalles, getActivity());
                mRecyclerView.setAdapter(mAdapter);
            } catch (Exception ex) {
                GlobalVariables.ShowSnackbar(ex.getMessage());
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        } else {
            // A failed load with a non-empty message shows the message and then leaves the screen
            // through GoBack.
            if (vsErrorMessage != "") {
                Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
                GoBack();
            }
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void ProformasHistoricosLoaded(Object vs_data, String vsErrorMessage) {
        // Only an "ok" reply closes the screen. An error, or the server's message in place of
        // "ok", is shown and the answers stay on screen to be sent again.
        if (vs_data == null || !"ok".equals(((ResponseOk) vs_data).getMsg())) {
            GlobalVariables.ShowSnackbar(vs_data == null ? vsErrorMessage : ((ResponseOk) vs_data).getMsg());
        } else {
            getFragmentManager().popBackStack();
        }
        // The busy state is cleared after either outcome, so after an error the send button works
        // again.
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
// Drop the focus once the user starts a touch scroll
        if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            View currentFocus = ((Activity) getContext()).getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Clears the busy state and shows the profile toolbar, then pops the back stack. It uses the
     * activity's support fragment manager when there is one, otherwise this fragment's manager.
     * popBackStackImmediate runs the pop before the call returns.
     */
    private void GoBack() {
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
        MainBackActivity.ShowToolbarProfile(View.VISIBLE);
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        else if (getFragmentManager() != null) {
            getFragmentManager().popBackStackImmediate();
        }
    }
}
