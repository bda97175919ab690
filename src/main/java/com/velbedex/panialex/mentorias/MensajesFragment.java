/*
 * Shows the user's messages in a list that keeps itself up to date. Messages are fetched on a
 * background thread through MensajesViewModel, and the answers come back in the callback methods,
 * which redraw the list. onCreateView resets the state of the new view, wires the activity's
 * shared toolbar buttons and calls load(). CallbackLoaded fills or refreshes the adapter, may open
 * a message named by a notification, and then arms a 3-second poll that calls MainFragment.chkMsg.
 * The answer arrives in CallbackAceptarLoaded, which reloads the list when a new message is
 * reported and arms the next poll. Static flags, shared by every instance and thread, decide
 * whether load() and the poll run.
 */
package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.velbedex.panialex.mentorias.adapters.MensajesListAdapter;
import com.velbedex.panialex.mentorias.models.Mensaje;
import com.velbedex.panialex.mentorias.models.ResponseChkMsg;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackAceptar;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackSearch;
import com.velbedex.panialex.mentorias.view.models.MensajesViewModel;

public class MensajesFragment extends Fragment implements GenericCallback, GenericCallbackSearch, GenericCallbackAceptar {
    View v;
    String TAG = "MensajesFragment";
    /**
     * Scroll state of the list, saved in CallbackLoaded before the layout manager is replaced and
     * applied again after it; static, so it outlives the view until onCreateView resets it.
     */
    static Parcelable recyclerViewState;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    MensajesListAdapter mensajesListAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * context, genericCallback and callbackAceptar are static so that the static load() and loop()
     * can reach an instance; each onCreateView overwrites them, so answers go to the most recently
     * created view.
     */
    static Context context;
    static GenericCallback genericCallback;
    static GenericCallbackAceptar callbackAceptar;
    /**
     * Id of a message to open once the list has loaded, taken from the fragment arguments; 0 means
     * none.
     */
    int notification_mensaje_id;
    static boolean looping = false;
    /**
     * True between onStart and onStop; a poll that wakes while this is false stands down.
     */
    static boolean fragmentShowing;
    /**
     * True from opening the search bar or starting a search until the bar is closed or a search
     * answer arrives; while true, load() does nothing and polls stand down.
     */
    static boolean searching = false;

    public MensajesFragment() {
    }


    String actualProcess;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_mensajes, container, false);
        // Clearing the adapter makes CallbackLoaded build a new one bound to the new RecyclerView
        // instead of updating an adapter attached to an earlier view.
        recyclerViewState = null;
        mensajesListAdapter = null;
        // A new view has its own list, not yet found, and starts with the search bar closed, so a
        // search bar left open on an earlier view does not keep load() from running.
        mRecyclerView = null;
        searching = false;
        callbackAceptar = this;
        ((MainBackActivity) getContext()).SetWindowTitle("Mensajes");
        final FloatingActionButton bt_new_msg = (FloatingActionButton) v.findViewById(R.id.bt_add);
        MainBackActivity.ToolbarBtnsMan(false, false, false, false, true);
        // Marks the screen busy until CallbackLoaded clears it; while GlobalVariables.working
        // holds a non-empty text, each toolbar handler below shows that text and does nothing
        // else.
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        // Set before load() because the fetch thread reads these static fields.
        context = getContext();
        genericCallback = this;

        Bundle bundle = getArguments();
        if(bundle == null)
            Log.i("MensajesFragment", "bundle is null");
        if(bundle != null) {
            // The id is read and then written back as 0, so that a later onCreateView of this
            // fragment, for example on returning from the opened message, does not open it again.
            notification_mensaje_id = bundle.getInt("mensaje_id", 0);
            bundle.putInt("mensaje_id", 0);

            try {
                setArguments(bundle);
            }catch (Exception e){
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }

        // Returns at once; the list arrives later in CallbackLoaded.
        load();

        bt_new_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    return;
                }
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // Added to the back stack, so Back returns here and runs onCreateView again, which
                // reloads the list.
                fm.beginTransaction().replace(R.id.main_container, new MensajesToFragment()).addToBackStack(null).commit();
            }
        });
        GlobalVariables.activeForm = GlobalVariables.activeForms.mensajesfragment;


        MainBackActivity.ShowToolbarProfile(0);
        // These toolbar views belong to the activity, so each onCreateView replaces the listeners
        // left on them by other screens.
        MainBackActivity.btn_searchThis.setOnClickListener(new View.OnClickListener()  {
                                          @Override
            public void onClick(View v) {
                if(!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    return;
                }
                SearchThis();
            }
        });

        MainBackActivity.txt_searchThis.setImeActionLabel("Buscar",EditorInfo.IME_ACTION_SEARCH);
        MainBackActivity.txt_searchThis.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event runs the search, so one press of Enter starts one
                // search; returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    MainBackActivity.btn_searchThis.performClick();
                    return true;
                }
                return false;
            }
        });

        MainBackActivity.bt_search.setOnClickListener(new View.OnClickListener()  {
                                                          @Override
                                                          public void onClick(View v) {
                                                              if(!GlobalVariables.working.equals("")) {
                                                                  Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                                                                  return;
                                                              }
                                                              // Set as soon as the search bar opens, so loads and
                                                              // polls stop while the user is still typing.
                                                              searching = true;
                                                              MainBackActivity.ToolbarMan(true);
                                                              MainBackActivity.txt_searchThis.requestFocus();
                                                              InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                              imm.showSoftInput(MainBackActivity.txt_searchThis, InputMethodManager.SHOW_IMPLICIT);
                                                          }
                                                      }
        );
        MainBackActivity.btn_back_search.setOnClickListener(new View.OnClickListener()  {
                                                          @Override
                                                          public void onClick(View v) {
                                                              if(!GlobalVariables.working.equals("")) {
                                                                  Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                                                                  return;
                                                              }
                                                              // Clears searching so later loads and polls are no
                                                              // longer skipped, and re-arms the poll.
                                                              searching = false;
                                                              MainBackActivity.ToolbarMan(false);
                                                              loop("btn_back_search");
                                                          }
                                                      }
        );
        return v;
    }

    /**
     * Does nothing while searching; otherwise fetches the messages of GlobalVariables.usuario on a
     * new thread and delivers them to genericCallback.CallbackLoaded. Exceptions thrown by the
     * fetch are shown as a generic snackbar and logged.
     */
    public static void load(){
        if(!searching) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MensajesViewModel.fetch(context, genericCallback, GlobalVariables.usuario.getId());
                    } catch (Exception e) {
                        GlobalVariables.ShowSnackbar("Ha ocurrido un error");
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }).start();
        }
    }

    // Polls for new messages every 3 seconds while the fragment is visible and no search is running
    static void loop(String from){
        // At most one poll is pending at a time: looping stays true from the moment a poll is
        // armed until onStart or CallbackAceptarLoaded clears it, or the armed poll stands down.
        Log.i("Debug", "loop searching=" + searching + " fragmentShowing=" + fragmentShowing + " looping=" + looping + " from "+ from);
        if(searching) {
            Log.i("Debug", "loop cancel by searchin true");
            return;
        }
        // Skips when the fragment is hidden or a poll is already pending, which keeps one poll
        // chain at a time.
        if(!fragmentShowing || looping)
            return;

        // Set on the calling thread before the new thread starts, so a second call made in between
        // already sees it and returns.
        looping = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                SystemClock.sleep(3 * 1000);
                // Checked again after the sleep, because the fragment may have stopped or a search
                // may have begun during the 3 seconds. Standing down clears looping, so the end of
                // the search or onStart can arm the next poll.
                if (!fragmentShowing || searching) {
                    looping = false;
                    return;
                }
                // The answer arrives in CallbackAceptarLoaded, which clears looping and calls loop
                // again; the result is one check roughly every 3 seconds plus the request time.
                MainFragment.chkMsg(context, callbackAceptar);
            }
        }).start();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Only acts when CallbackLoaded has saved a state since onCreateView reset it; that
        // callback sets mRecyclerView first, so the list is known here.
        if (recyclerViewState != null) {
            Log.i("Debug", "Load savedInstanceState");
            mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }

    @Override
    public void onStart (){
        super.onStart();
        Log.i("onStart", "ok");
        fragmentShowing = true;
        // A poll thread armed before onStop may still be asleep with looping true. Clearing it here
        // lets polling restart when the fragment is shown again.
        looping = false;
        loop("onStart");
    }

    @Override
    public void onStop (){
        super.onStop();
        Log.i("onStop", "ok");
        // Stops the poll chain: the pending poll sees this after its sleep and clears looping.
        fragmentShowing = false;
    }

    @Override
    public void onDestroyView (){
        super.onDestroyView();
        // Tells the rest of the app that the message list is no longer the active screen.
        GlobalVariables.activeForm = GlobalVariables.activeForms.dontKnow;
    }

    public void goBack(){
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null) {
            try{
                // A full list arriving during a search is dropped, so it does not overwrite the
                // search results on screen.
                if(searching)
                    return;

                // Looked up on each answer because the view may have been created again since the
                // last one.
                mRecyclerView = (RecyclerView)v.findViewById(R.id.rv_mensajes);
                if (mRecyclerView == null){
                    Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                mRecyclerView.setHasFixedSize(true);
                try{
                    // Saved only while looping is true, that is while a poll is pending or
                    // running. The new LinearLayoutManager set next would start at the top; the
                    // saved state is applied back to it below.
                    if(looping && mRecyclerView != null) {
                        recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                        Log.i("Debug", "Save savedInstanceState");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Log.i("Debug", "CallbackLoaded 310");
                }

                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);

                // Adapter changes are posted to the UI thread because this callback may be reached
                // from the fetch thread started by load(). The first answer creates the adapter;
                // later ones update it and notify it.
                MainBackActivity.mainBackActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            if(mensajesListAdapter == null) {
                                Log.i("Debug", "mensajesListAdapter == null");
                                mensajesListAdapter = new MensajesListAdapter(MensajesViewModel.mensajes,
                                        getActivity());
                                mAdapter = mensajesListAdapter;
                                mRecyclerView.setAdapter(mAdapter);
                            }else{
                                Log.i("Debug", "else mensajesListAdapter == null");
                                mensajesListAdapter.update(MensajesViewModel.mensajes);
                                mAdapter.notifyDataSetChanged();
                            }
                    }
                });

                if (recyclerViewState != null)
                    mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
                actualProcess = "";

            }catch (Exception e){
                // Any failure while showing the list is reported and the screen is left.
                Snackbar.make(MainBackActivity.parentView, e.getMessage(), Snackbar.LENGTH_LONG).show();

                Crashlytics.logException(e);
                goBack();
            }
        }
        else{
            // With no data, the error text is shown, and the screen is left only when there is no
            // earlier list to show.
            if (vsErrorMessage != "")
                GlobalVariables.ShowSnackbar(vsErrorMessage);
            if(MensajesViewModel.mensajes == null || MensajesViewModel.mensajes.length == 0)
                goBack();

        }

        // Reached after both the data and the error branch, so the busy state ends with every
        // answer.
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
        Log.i("Debug", "CallbackLoaded");

        // Opens the message referenced by a notification, if any and if a list was loaded
        if(notification_mensaje_id > 0 && MensajesViewModel.mensajes != null){
            Log.i("notification_mensaje", " mensaje id " + notification_mensaje_id);
            boolean encontrado = false;
            // x ends as the index of the match; for example, if the id is found in the third
            // message, x is 2.
            int x = -1;
            for (Mensaje acomparar: MensajesViewModel.mensajes) {
                x++;
                if(acomparar.getId() == notification_mensaje_id){
                    encontrado = true;
                    Log.i("notification_mensaje", " for x " + x);
                    break;
                }
            }
            if(encontrado) {
                MensajeFragment newFragment = new MensajeFragment();
                FragmentManager fm = ((MainBackActivity)context).getSupportFragmentManager();
                Bundle bundle = new Bundle();
                // Index x, found in MensajesViewModel.mensajes, is used to read the static
                // MensajesListAdapter.mDataset, so the opened message's id, position and mentoring
                // state come from the adapter's array.
                bundle.putInt("mensaje_id", MensajesListAdapter.mDataset[x].getId());
                Log.i("notification_mensaje", " MensajesListAdapter.mDataset[x].getId() " + MensajesListAdapter.mDataset[x].getId());
                bundle.putInt("mensaje_pos", x);
                bundle.putString("estadoMentoria", MensajesListAdapter.mDataset[x].getEstadoMentoria());
                newFragment.setArguments(bundle);

                fm.beginTransaction().replace(R.id.main_container, newFragment).addToBackStack(null).commit();
            }
            else
                Log.e("", "mensaje_id no encontrado");

            // Reset so the message is opened only once. The return skips arming the poll, because
            // this screen is being replaced; onStart arms it again when the user comes back.
            notification_mensaje_id = 0;
            return;
        }
        // Normal end of a load: starts or continues the 3-second poll.
        loop("CallbackLoaded");

    }

    void SearchThis(){
        try {
            // Set before the search runs so load() and the poll stand down at once.
            // CallbackLoadedSearch clears it.
            searching = true;
            GlobalVariables.setWorking(true, MainBackActivity.progress_bar);

            // On the UI thread, because CallbackLoadedSearch, called by the search, redraws the
            // list.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The query is read from the shared toolbar field at the moment the search
                    // runs.
                    MensajesViewModel.search(MensajesFragment.this, MainBackActivity.txt_searchThis.getText().toString());
                }
            });

            // Hides the keyboard and closes the search bar; searching stays true until
            // CallbackLoadedSearch runs.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MainBackActivity.txt_searchThis.getWindowToken(), 0);
            MainBackActivity.ToolbarMan(false);
        }catch (Exception e){
            Log.e("SearchThis", e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public void CallbackLoadedSearch(Object vs_data, String vsErrorMessage) {
        try {
            if (vs_data != null) {
                // An empty result is reported and, below, the unfiltered list is shown in its
                // place.
                if (((Mensaje[]) vs_data).length == 0) {
                    GlobalVariables.ShowSnackbar("No se encontraron coincidencias");

                }
                // No full load has set the list of this view yet
                if (mRecyclerView == null) {
                    mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_mensajes);
                    mLayoutManager = new LinearLayoutManager(getActivity());
                }

                // Setting the layout manager again puts the list back at its top for the results.
                mRecyclerView.setLayoutManager(mLayoutManager);
                // For example, a query that matches nothing shows MensajesViewModel.mensajesVirgin
                // instead of an empty list; any matches replace MensajesViewModel.mensajes, which
                // later full loads also use.
                if(((Mensaje[]) vs_data).length == 0)
                    MensajesViewModel.mensajes = MensajesViewModel.mensajesVirgin;
                else
                    MensajesViewModel.mensajes = (Mensaje[]) vs_data;
                try {
                    MainBackActivity.mainBackActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // As in CallbackLoaded, the first answer creates the adapter;
                                // later answers update the existing adapter and notify it.
                                if (mensajesListAdapter == null) {
                                    mensajesListAdapter = new MensajesListAdapter(MensajesViewModel.mensajes,
                                            getActivity());
                                    mAdapter = mensajesListAdapter;
                                    try {
                                        mRecyclerView.setAdapter(mAdapter);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                        Log.e("CallbackLoaded", TAG + " 437 " + e.getMessage());
                                    }
                                } else {
                                    try {
                                        mensajesListAdapter.update(MensajesViewModel.mensajes);
                                        mAdapter.notifyDataSetChanged();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                        Log.e("CallbackLoaded", TAG + " 430 " + e.getMessage());
                                    }
                                }
                            }catch (Exception e){
                                Log.e("CallbackLoaded", TAG + " 422 ");
                                e.printStackTrace();
                                Crashlytics.logException(e);

                                Log.e("CallbackLoaded", TAG + " 422 " + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Log.e("CallbackLoaded", TAG + " 423 " + e.getMessage());
                }
            } else {
                // With no data, only the error text is shown; the list keeps its previous
                // contents.
                if (vsErrorMessage != "")
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
            }
        }catch ( Exception e){
            Log.e("CallbackLoaded", TAG + " " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Reached on every path, errors included, so the busy state and the search flag never stay
        // set after a search answer, and the poll is re-armed.
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
        searching = false;
        loop("CallbackLoadedSearch");
    }

    @Override
    public void CallbackAceptarLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null) {
            try {
                // The poll reply asks for a full reload only when getNuevo_mensaje is "si"; with
                // any other value, the list stays as it is and only the next poll is armed.
                if(((ResponseChkMsg) vs_data) != null && ((ResponseChkMsg) vs_data).getNuevo_mensaje() != null && ((ResponseChkMsg) vs_data).getNuevo_mensaje().equals("si")){
                    load();
                }
            }catch (Exception e){
                // A cast failure means the reply was not a ResponseChkMsg. It is then read as a
                // ResponseOk, and its message is shown before returning to the main screen. The
                // return skips arming the poll.
                try {
                    GlobalVariables.ShowSnackbar(((ResponseOk) vs_data).getMsg() + " - " + e.getMessage());
                    MainBackActivity.goBackMain(getFragmentManager(), context);
                    return;
                }catch (Exception e2){
                    try {
                        // If the reply is neither type, its text is shown instead, and control
                        // falls through to arm the next poll.
                        GlobalVariables.ShowSnackbar(vs_data.toString() + " - " + e2.getMessage());
                    }catch (Exception e3){
                        GlobalVariables.ShowSnackbar(e3.getMessage());
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        else {
            // An error text also leads back to the main screen, so polling stops here.
            if (vsErrorMessage != ""){
                Snackbar.make(MainActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
                MainBackActivity.goBackMain(getFragmentManager(), context);
                return;
            }
            actualProcess = "";
        }
        // Clears the pending flag so that loop() can arm the next check; a reload started above
        // runs alongside it.
        looping = false;
        loop("ResponseChkMsg");
    }
}
