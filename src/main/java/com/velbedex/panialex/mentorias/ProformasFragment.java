/*
 * Lists the proformas for one grupo_id and mentoria_nro, both read from the arguments bundle into
 * static fields. onCreateView starts ProformasViewModel.fetch on a worker thread and marks the app
 * busy. CallbackLoaded binds the static ProformasViewModel.proformas array, scrolls to its last
 * row and clears the busy state. Errors are shown in a snackbar, and exceptions while binding are
 * also reported to Crashlytics.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.adapters.ProformasListAdapter;
import com.velbedex.panialex.mentorias.models.Proforma;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.ProformasViewModel;

public class ProformasFragment extends Fragment implements GenericCallback {
    /**
     * These fields are static, so they keep the last opened group's values after this fragment is
     * gone and can be read without an instance.
     */
    public static int mentoria_nro;
    public static int grupo_id;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_proformas, container, false);

        ((MainBackActivity) getContext()).SetWindowTitle("Proformas");

        Bundle bundle = getArguments();
        if (bundle != null) {
            grupo_id = bundle.getInt("grupo_id");
            mentoria_nro = bundle.getInt("mentoria_nro");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ProformasViewModel.fetch(getContext(), ProformasFragment.this, grupo_id, mentoria_nro);
                }
            }).start();
            // The busy state is set only when a fetch starts, so a missing bundle leaves it
            // untouched.
            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        }else {
            Snackbar.make(MainBackActivity.parentView, "bundle = null", Snackbar.LENGTH_SHORT).show();
        }

        MainBackActivity.ToolbarBtnsMan(false, false, false, false, false);
        return rootView;
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null) {
            try {
                mRecyclerView = rootView.findViewById(R.id.rv);
                if (mRecyclerView==null) {
                    Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);
// Check the payload type before binding the adapter
                Proforma[] proformas = null;
                try {
                    // A payload other than Proforma[] throws here, and the callback reports it and
                    // ends without binding.
                    proformas = (Proforma[]) vs_data;
                } catch (Exception ex) {
                    GlobalVariables.ShowSnackbar(ex.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                    return;
                }
                // The adapter is built from the view model's static array, not from the cast
                // local.
                mAdapter = new ProformasListAdapter(ProformasViewModel.proformas, getActivity());
                mRecyclerView.setAdapter(mAdapter);
                // The row count comes from the adapter's static mDataset; with five rows, length -
                // 1 gives position 4, the last row.
                mRecyclerView.scrollToPosition(ProformasListAdapter.mDataset.length - 1);
            }  catch (Exception ex) {
                GlobalVariables.ShowSnackbar(ex.getMessage());
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }
        } else {
            if (vsErrorMessage != "") {
                Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
        }
        // The busy state is cleared after success, a caught exception or an error result.
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

}
