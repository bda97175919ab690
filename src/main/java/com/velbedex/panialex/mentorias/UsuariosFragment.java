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
import com.velbedex.panialex.mentorias.adapters.UsuariosAdapter;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackSearch;
import com.velbedex.panialex.mentorias.view.models.UsuariosViewModel;

/**
 * Lists users. The full list loads on a worker thread and arrives in CallbackLoaded. Searches
 * arrive in CallbackLoadedSearch. The shared toolbar search controls of MainBackActivity are wired
 * to this fragment's search.
 */
public class UsuariosFragment extends Fragment implements GenericCallback, GenericCallbackSearch {
    View v;
    String TAG = "MensajesToFragment";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    UsuariosAdapter usuariosAdapter = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_usuarios, container, false);
        // A fresh view starts without an adapter, list or layout manager of an earlier view.
        // CallbackLoaded and CallbackLoadedSearch therefore find this view's list, and the search
        // builds an adapter if no full load has finished since this view was created.
        usuariosAdapter = null;
        mRecyclerView = null;
        mLayoutManager = null;
        ((MainBackActivity)getContext()).SetWindowTitle("Usuarios");
        MainBackActivity.ToolbarBtnsMan(false, false, false, false, true);
        // Sets the busy flag before the fetch. Every button below shows GlobalVariables.working
        // instead of acting while it is non-empty. Every return path of CallbackLoaded clears it.
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        // The fetch runs off the main thread, and its result comes back through CallbackLoaded.
        new Thread(new Runnable() {
            public void run() {
                UsuariosViewModel.fetch(getContext(), UsuariosFragment.this);
            }
        }).start();

        // These views are static fields of MainBackActivity. Each new view of this fragment
        // replaces the handlers set by any earlier screen.
        MainBackActivity.btn_searchThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while work is running, and the working message is shown
                // instead.
                if(!GlobalVariables.working.equals("")){
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    return;
                }
                SearchThis();
            }
        });
        MainBackActivity.txt_searchThis.setImeActionLabel("Buscar", EditorInfo.IME_ACTION_SEARCH);
        MainBackActivity.txt_searchThis.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handle = false;// Aqui manejamos el evento de presionar tecla enter en el texto del buscador para proceder a buscar usuarios
                // Only Enter is consumed. Other keys return false so the text field still receives
                // typing.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    MainBackActivity.btn_searchThis.performClick();
                    handle = true;
                }
                return handle;
            }
        });

        MainBackActivity.bt_search.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(!GlobalVariables.working.equals("")){
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // Opens the search bar, focuses the field and asks for the soft keyboard.
                MainBackActivity.ToolbarMan(true);
                MainBackActivity.txt_searchThis.requestFocus();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(MainBackActivity.txt_searchThis, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        MainBackActivity.btn_back_search.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(!GlobalVariables.working.equals("")){
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    return;
                }
                MainBackActivity.ToolbarMan(false);
            }
        });

        return v;
    }

    /**
     * Runs the search with the current search text on the UI thread, because CallbackLoadedSearch,
     * called by it, redraws the list. The keyboard and search bar close afterwards.
     */
    void SearchThis(){
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    UsuariosViewModel.search(UsuariosFragment.this, MainBackActivity.txt_searchThis.getText().toString());
                }
            });

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MainBackActivity.txt_searchThis.getWindowToken(), 0);
            MainBackActivity.ToolbarMan(false);

        } catch (Exception e) {
            Log.e("SearchThis", e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Non-null data is either a Usuario[] list or a ResponseOk carrying a server message. Any
     * other type shows both cast messages and leaves the screen. Null data means failure and
     * always leaves the screen.
     */
    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {//Aqui recibo los datos del view model, ya vienen listos para usarse en el fragment
        if(vs_data != null){
            Log.i("Debug", "CallbackLoaded");
            try {
                // The cast only checks the type; a ClassCastException sends the data to the
                // ResponseOk branch. The list shown below is read from UsuariosViewModel.usuarios,
                // not from this array.
                Usuario[] recibido = (Usuario[])vs_data;

            } catch (Exception e) {
                try {
                    ResponseOk recibido = (ResponseOk) vs_data;
                    GlobalVariables.ShowSnackbar(recibido.getMsg());
                } catch (Exception ee) {
                    GlobalVariables.ShowSnackbar(e.getMessage());
                    GlobalVariables.ShowSnackbar(ee.getMessage());
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    GoBack();
                }
                GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                return;
            }

            // The lookup is cached. If the layout has no rv_conteiner, the screen is closed.
            if(mRecyclerView == null) mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_conteiner);//Primero obtengo el control del Recyclerview
            if(mRecyclerView == null){
                Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_LONG).show();
                GoBack();
                GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                return;
            }

            //Con el RecyclerView previamente cargado, procedo a configurar sus opciones
            mRecyclerView.setHasFixedSize(true);//El tamaño del RecyclerView no cambia con su contenido
            if(mLayoutManager == null) mLayoutManager = new LinearLayoutManager(getActivity());
            // Este layout manager le indica a la lista como organizar los elementos, en este caso uno debajo del otro
            mRecyclerView.setLayoutManager(mLayoutManager);

            // Each full load builds a new adapter over UsuariosViewModel.usuarios. Keeping it in
            // usuariosAdapter lets later searches update it in place.
            usuariosAdapter = new UsuariosAdapter(UsuariosViewModel.usuarios, getActivity(), getFragmentManager());
            mAdapter = usuariosAdapter;
            mRecyclerView.setAdapter(mAdapter);
        }else{
            if(vsErrorMessage != ""){
                MainBackActivity.ShowError(TAG + " 92", vsErrorMessage);
                GlobalVariables.ShowSnackbar(vsErrorMessage);
            }
            // Null data leaves the screen whether or not a message was given.
            GoBack();
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void CallbackLoadedSearch(Object vs_data, String vsErrorMessage) {
        try{
            if(vs_data != null){

                Usuario[] recibido = (Usuario[])vs_data;
                // An empty result keeps the current list unchanged and only reports that nothing
                // matched.
                if(recibido.length == 0){
                    GlobalVariables.ShowSnackbar("No se encontraron coincidencias");
                    return;
                }

                if(mLayoutManager == null) mLayoutManager = new LinearLayoutManager(getActivity());
                // No full load has set the list of this view yet
                if(mRecyclerView == null) mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_conteiner);
                // Este layout manager le indica a la lista como organizar los elementos, en este caso uno debajo del otro
                mRecyclerView.setLayoutManager(mLayoutManager);
                // Search results replace the full list in UsuariosViewModel.usuarios, which is the
                // array adapters read from.
                UsuariosViewModel.usuarios = (Usuario[])vs_data;

                // An adapter is created only when none exists yet. Otherwise the existing one gets
                // the new array and is notified.
                if(usuariosAdapter == null){
                    usuariosAdapter = new UsuariosAdapter(UsuariosViewModel.usuarios, getActivity(), getFragmentManager());
                    mAdapter = usuariosAdapter;
                    try {
                        mRecyclerView.setAdapter(mAdapter);
                    }catch (Exception e){
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        Log.e("CallbackLoaded", TAG+" 236 "+e.getMessage());
                    }
                }else{
                    try {
                        usuariosAdapter.update(UsuariosViewModel.usuarios);
                        mAdapter.notifyDataSetChanged();
                    }catch (Exception e){
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        Log.e("CallbackLoaded", TAG+" 430 "+e.getMessage());
                    }
                }

                mRecyclerView.setAdapter(mAdapter);
            }else{
                if(vsErrorMessage != ""){
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
                }
            }
        }catch (Exception e){
            Log.e("CallbackLoaded", TAG+" 226 "+e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    /**
     * Clears the busy flag before popping, so the screen returned to is not blocked by the working
     * check. The pop runs synchronously, and not at all once the user has left the screen.
     */
    private void GoBack(){
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
        if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStackImmediate();
    }
}
