/*
 * Shows the FAQ list and lets the user search it from the shared toolbar search field. Creating
 * the view marks the app busy and loads the questions on a worker thread through
 * PreguntasViewModel.fetch, with the result coming back in CallbackLoaded. A search goes through
 * SearchThis to PreguntasViewModel.search and comes back in CallbackLoadedSearch. Both callbacks
 * bind the static PreguntasViewModel.preguntas array to a freshly built adapter and then clear the
 * busy state, which the search button checks before starting another request. onPause gives the
 * toolbar back by leaving search mode and hiding its buttons.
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
import com.velbedex.panialex.mentorias.adapters.PreguntasListPreguntasAdapter;
import com.velbedex.panialex.mentorias.models.Pregunta;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackSearch;
import com.velbedex.panialex.mentorias.view.models.PreguntasViewModel;

public class PreguntasFragment extends Fragment implements GenericCallback, GenericCallbackSearch
{

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    View rootView;
    LinearLayoutManager layoutManager;
    String actualProcess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept because the callbacks look up the RecyclerView in it after onCreateView
        // has returned.
        rootView = inflater.inflate(R.layout.fragment_preguntas, container, false);

        ((MainBackActivity) getContext()).SetWindowTitle("FAQ");

        // Each setWorking(true) here or in SearchThis is paired with setWorking(false) at the end
        // of a callback, and the button handlers test the resulting GlobalVariables.working text.
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);

        // The fetch runs off the UI thread, and this fragment is passed in as the callback that
        // receives the result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PreguntasViewModel.fetch(getContext(), PreguntasFragment.this);
            }
        }).start();

        // Only the fifth toolbar button is turned on here, and onPause later passes all false to
        // hide it again.
        MainBackActivity.ToolbarBtnsMan(false, false, false, false, true);

// Searching hooks
        MainBackActivity.btn_searchThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty GlobalVariables.working means a load or search is still pending, so
                // its text is shown instead of starting a second search.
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
                boolean retorno = false;
                Log.i("key press", String.valueOf(keyCode) + "... " + String.valueOf(KeyEvent.KEYCODE_SEARCH));
                // Only ENTER's key down is consumed; it presses the search button, which refuses
                // while a request is in flight. Every other key event goes on to the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    MainBackActivity.btn_searchThis.performClick();
                    retorno = true;
                }
                return retorno;
            }
        });
        return rootView;
    }

    /**
     * Sends the text of the shared toolbar field as the query on a worker thread, and the result
     * comes back in CallbackLoadedSearch. The text is read inside the thread, so it is whatever
     * the field holds when the thread runs. The keyboard is then hidden and ToolbarMan(false) is
     * called, the same call onPause makes when search mode is on.
     */
    void SearchThis() {
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PreguntasViewModel.search(getContext(), PreguntasFragment.this, MainBackActivity.txt_searchThis.getText().toString());
            }
        }).start();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(MainBackActivity.txt_searchThis.getWindowToken(), 0);

        MainBackActivity.ToolbarMan(false);

    }


    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        // The list binds PreguntasViewModel.preguntas rather than vs_data, so the view model must
        // fill that array before it calls back.
        if (vs_data != null) {
            mRecyclerView = rootView.findViewById(R.id.rv_preguntas);
            if (mRecyclerView == null) {
                Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                return;
            }

            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new PreguntasListPreguntasAdapter(PreguntasViewModel.preguntas, getActivity());
            mRecyclerView.setAdapter(mAdapter);
            actualProcess = "";
        } else {
            // A null result with an empty message shows nothing, and the busy state is still
            // cleared below.
            if (vsErrorMessage != "") {
                Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
            actualProcess = "";
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void CallbackLoadedSearch(Object vs_data, String vsErrorMessage) {
        // An exception while binding the search result is logged and sent to Crashlytics. The busy
        // state is still cleared because that call sits after the catch.
        try {
            if (vs_data != null) {
                mRecyclerView = rootView.findViewById(R.id.rv_preguntas);
                if (mRecyclerView == null) {
                    Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);

                // The search result replaces the shared PreguntasViewModel.preguntas array, so
                // later readers of it see the filtered questions, not the full list. A vs_data
                // that is not a Pregunta[] throws ClassCastException here, and the catch handles
                // it.
                PreguntasViewModel.preguntas = (Pregunta[]) vs_data;
                mAdapter = new PreguntasListPreguntasAdapter(PreguntasViewModel.preguntas, getActivity());
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            } else if (vsErrorMessage != "") {
                GlobalVariables.ShowSnackbar(vsErrorMessage);
            }
        } catch (Exception ex) {
            Log.e("CallbackLoaded", "Foro tema. " + ex.getMessage());
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }


    @Override
    public void onPause() {
        super.onPause();
// Reset toolbar
        if (MainBackActivity.searchMode) MainBackActivity.ToolbarMan(false);
        // Passing all five flags as false hides the button this screen turned on, so the next
        // screen starts with no toolbar buttons shown.
        MainBackActivity.ToolbarBtnsMan(false, false, false, false, false);
    }
}
