/*
 * Shows the users a message can be addressed to, in a list that can be narrowed by a search from
 * the host activity's toolbar. Creating the view starts a background fetch through
 * MensajesToViewModel, which hands its result to CallbackLoaded. The toolbar search sends the
 * typed text to MensajesToViewModel.search, which answers through CallbackLoadedSearch. Both
 * callbacks share the RecyclerView, layout manager and adapter fields, and read or replace the
 * static MensajesToViewModel.usuarios. GlobalVariables.working acts as a busy flag: it is set
 * before the fetch, toolbar clicks are refused while it is non-empty, and the callbacks clear it.
 */
package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.adapters.MensajesToListAdapter;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackSearch;
import com.velbedex.panialex.mentorias.view.models.MensajesToViewModel;

public class MensajesToFragment extends Fragment implements GenericCallback, GenericCallbackSearch {

    /**
     * Used as a prefix in the log lines written by CallbackLoadedSearch.
     */
    String TAG = "MensajesToFragment";
    /**
     * Root of the inflated layout; both callbacks look up the RecyclerView in it, so it is set
     * before the fetch thread starts.
     */
    View v;
    private RecyclerView mRecyclerView;
    /**
     * When set, holds the same object as mensajesToListAdapter, typed as the base adapter for
     * setAdapter and notifyDataSetChanged.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    MensajesToListAdapter mensajesToListAdapter;

    public MensajesToFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_mensajes_to, container, false);

        // Cleared on every new view so the first load or search result finds this view's list
        // and builds a fresh layout manager and adapter for it instead of reusing those of an
        // earlier view.
        mensajesToListAdapter = null;
        mRecyclerView = null;
        mLayoutManager = null;

        ((MainBackActivity) getContext()).SetWindowTitle("Mensaje para");

        MainBackActivity.ToolbarBtnsMan(false, false, false, false, true);


        // Marked busy before the fetch starts, so the toolbar listeners below refuse clicks until
        // a callback clears the flag.
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        // The fetch runs off the UI thread so that creating the view is not blocked; its result
        // comes back through CallbackLoaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MensajesToViewModel.fetch(getContext(), MensajesToFragment.this);
            }
        }).start();


        // These listeners go on static widgets owned by MainBackActivity, so each new view of this
        // fragment replaces whatever listener was there before.
        MainBackActivity.btn_searchThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty string means idle; any other text is the reason the app is busy, and it
                // is shown instead of searching.
                if (!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                } else {
                    SearchThis();
                }
            }
        });

        MainBackActivity.txt_searchThis.setImeActionLabel("Buscar", EditorInfo.IME_ACTION_SEARCH);
        MainBackActivity.txt_searchThis.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled and consumed; routing it through
                // performClick reuses the button's busy check.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    MainBackActivity.btn_searchThis.performClick();
                    return true;
                }
                return false;
            }
        });

        MainBackActivity.bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                } else {
                    // Opens the search bar; btn_back_search and SearchThis close it again with
                    // ToolbarMan(false).
                    MainBackActivity.ToolbarMan(true);
                    // que el foco esté en el input
                    MainBackActivity.txt_searchThis.requestFocus();
                    // mostrar teclado
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(MainBackActivity.txt_searchThis, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        MainBackActivity.btn_back_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                } else {
                    // Closes the search bar without running a search.
                    MainBackActivity.ToolbarMan(false);
                }
            }
        });

        return v;
    }

    /**
     * Runs the search on the UI thread, because CallbackLoadedSearch, called by it, redraws the
     * list. The keyboard is hidden and the search bar closed afterwards.
     */
    void SearchThis() {
        // Any exception, such as one from getActivity() returning null after the fragment is
        // detached, is logged and reported instead of crashing the app.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MensajesToViewModel.search(MensajesToFragment.this, MainBackActivity.txt_searchThis.getText().toString());
                }
            });
            // Called from a click, so it is already on the UI thread; runOnUiThread then runs the
            // search at once, before the keyboard is hidden here.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MainBackActivity.txt_searchThis.getWindowToken(), 0);

            MainBackActivity.ToolbarMan(false);
        } catch (Exception ex) {
            Log.e("SearchThis", ex.getMessage());
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null) {
            Log.i("Debug", "CallbackLoaded");
            Usuario[] lista;
            try {
                // The cast only checks the type; the adapter below is built from
                // MensajesToViewModel.usuarios, not from lista, so fetch must have stored the list
                // there.
                lista = (Usuario[]) vs_data;
            } catch (Exception ex) {
                try {
                    // A ResponseOk reply is a server message: it is shown and the fragment stays
                    // open. Any other type is reported and the fragment is popped.
                    ResponseOk response = (ResponseOk) vs_data;
                    Snackbar.make(MainBackActivity.parentView, response.getMsg(), Snackbar.LENGTH_LONG).show();
                } catch (Exception exx) {
                    GlobalVariables.ShowSnackbar(ex.getMessage());
                    GlobalVariables.ShowSnackbar(exx.getMessage());
                    ex.printStackTrace();
                    Crashlytics.logException(ex);
                    GoBack();
                }

                GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                return;
            }


            // The RecyclerView is looked up lazily, and again on each new view because
            // onCreateView clears the field.
            if (mRecyclerView == null) {
                mRecyclerView = v.findViewById(R.id.rv_mensajes_to);
            }

            // If the layout has no such list, the fragment shows a message and leaves instead of
            // failing later.
            if (mRecyclerView == null) {
                Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_LONG).show();
                GoBack();
                GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                return;
            }


            mRecyclerView.setHasFixedSize(true);
            if (mLayoutManager == null) {
                mLayoutManager = new LinearLayoutManager(getActivity());
            }
            mRecyclerView.setLayoutManager(mLayoutManager);

            // A full load always makes a new adapter, which replaces any adapter a search has set.
            mensajesToListAdapter = new MensajesToListAdapter(MensajesToViewModel.usuarios, getActivity());
            mAdapter = mensajesToListAdapter;
            mRecyclerView.setAdapter(mAdapter);
        } else {
            // A null result with a message shows that message; with an empty message, the fragment
            // only goes back.
            if (vsErrorMessage != "") {
                MainBackActivity.ShowError("MensajesToFragment 92", vsErrorMessage);
                GlobalVariables.ShowSnackbar(vsErrorMessage);
            }

            GoBack();
        }

        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void CallbackLoadedSearch(Object vs_data, String vsErrorMessage) {
        try {
            if (vs_data != null) {
                Usuario[] lista = (Usuario[]) vs_data;
                // An empty result keeps the rows already shown and returns before the busy flag is
                // cleared.
                if (lista.length == 0) {
                    GlobalVariables.ShowSnackbar("No se encontraron coincidencias");
                    return;
                }

                if (mLayoutManager == null) {
                    mLayoutManager = new LinearLayoutManager(getActivity());
                }
                // No full load has set the list of this view yet
                if (mRecyclerView == null) {
                    mRecyclerView = v.findViewById(R.id.rv_mensajes_to);
                }
                mRecyclerView.setLayoutManager(mLayoutManager);

                // Replaces the shared list, so MensajesToViewModel.usuarios now holds only the
                // matches.
                MensajesToViewModel.usuarios = lista;

                // Without an adapter yet, one is created; otherwise the existing adapter takes the
                // new rows and is notified, so it is not rebuilt.
                if (mensajesToListAdapter == null) {
                    mensajesToListAdapter = new MensajesToListAdapter(
                            MensajesToViewModel.usuarios, getActivity()
                    );

                    mAdapter = mensajesToListAdapter;
                    try {
                        mRecyclerView.setAdapter(mAdapter);
                    } catch (Exception innerEx) {
                        innerEx.printStackTrace();
                        Crashlytics.logException(innerEx);
                        Log.e("CallbackLoaded", TAG + " 236 " + innerEx.getMessage());
                    }
                } else {
                    try {
                        mensajesToListAdapter.update(MensajesToViewModel.usuarios);
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception innerEx) {
                        innerEx.printStackTrace();
                        Crashlytics.logException(innerEx);
                        Log.e("CallbackLoaded", TAG + " 430 " + innerEx.getMessage());
                    }
                }

                mRecyclerView.setAdapter(mAdapter);
            } else {
                if (vsErrorMessage != "") {
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
                }
            }
        } catch (Exception ex) {
            // A result that is not a Usuario array, such as a ResponseOk, fails the cast and ends
            // here; it is only logged.
            Log.e("CallbackLoaded", TAG + " 226 " + ex.getMessage());
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }

        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    /**
     * Clears the busy flag and pops the top back-stack entry at once; the flag is cleared first so
     * the next screen is not left blocked.
     */
    private void GoBack() {
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }
}
