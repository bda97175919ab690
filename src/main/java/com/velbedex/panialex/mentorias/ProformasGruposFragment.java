/*
 * Shows the list of proforma groups. onCreateView starts ProformasGruposViewModel.fetch on a
 * worker thread with no arguments and marks the app busy. CallbackLoaded binds the static
 * ProformasGruposViewModel.proformaGrupos array and clears the busy state. When
 * GlobalVariables.chkIfExit() is true, no view is returned and nothing is loaded.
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
import com.velbedex.panialex.mentorias.adapters.ProformasGruposListAdapter;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.ProformasGruposViewModel;

public class ProformasGruposFragment extends Fragment implements GenericCallback {

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    int pos;
    int grupo_id;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_proformas_grupos, container, false);
        // When chkIfExit is true, the inflated layout is dropped and null is returned, so the
        // fragment shows no view, starts no fetch and never sets the busy state.
        if (GlobalVariables.chkIfExit()) return null;

        ((MainBackActivity) getContext()).SetWindowTitle("Proforma");
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ProformasGruposViewModel.fetch(getContext(), ProformasGruposFragment.this);
            }
        }).start();

        MainBackActivity.ToolbarBtnsMan(false, false, false, false, false);

        return rootView;
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null) {
            try {
                mRecyclerView = rootView.findViewById(R.id.rv);
                if (mRecyclerView == null) {
                    Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                mRecyclerView.setHasFixedSize(true);

                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);

                // The adapter takes the view model's static array, not vs_data, so vs_data only
                // decides whether binding happens.
                mAdapter = new ProformasGruposListAdapter(ProformasGruposViewModel.proformaGrupos, getActivity());
                mRecyclerView.setAdapter(mAdapter);
            } catch (Exception ex) {
                GlobalVariables.ShowSnackbar(ex.getMessage());
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }

        } else {
            // A null result with an empty message shows nothing.
            if (vsErrorMessage != "") {
                Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
        }
        // The busy state is cleared after either branch, including when binding threw, so later
        // busy checks in other screens pass again.
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }
}
