/*
 * Lists the topics of one forum category page by page, with a search mode, and opens the new-topic
 * form. onCreateView reads the category from the arguments, starts a background fetch, and wires
 * the floating add button and the search controls held in MainBackActivity's static fields.
 * Replies come back through three callbacks: CallbackLoaded builds the list from
 * ForoTemasViewModel.foroTemas, CallbackLoadedMore appends a page, and CallbackLoadedSearch either
 * rebuilds or appends depending on current_page. The scroll listener asks for the next page near
 * the end of the list, choosing search or plain paging by strSearch. Requests set
 * GlobalVariables.working first, the callbacks clear it when they finish, and the buttons refuse
 * while it is set.
 */
package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.adapters.ForoTemasListAdapter;
import com.velbedex.panialex.mentorias.models.ForoTemas;
import com.velbedex.panialex.mentorias.view.models.ForoTemasViewModel;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackMore;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackSearch;

public class ForoTemasFragment extends Fragment implements GenericCallback, GenericCallbackMore, GenericCallbackSearch, PopupMenu.OnMenuItemClickListener
{
    // region Declarations

    FloatingActionButton btnAdd;
    /**
     * The inflated root is kept so the callbacks can find the RecyclerView after onCreateView has
     * returned.
     */
    View v;

    /**
     * Stays 0 when there are no arguments; a value below 0 skips the initial fetch and shows a
     * notice instead.
     */
    int id_foro_cat;

    String foro_categoria;
    String strColor;

    TextView txt_categoria_titulo;

    /**
     * The only adapter ever set is a ForoTemasListAdapter, which the append paths rely on when
     * they cast mAdapter to call AddMore.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    // endregion

    // region Pagination
    int current_page = 0;
    /**
     * current_page and last_page come from each server reply; the scroll listener loads more only
     * while current_page is below last_page.
     */
    int last_page = 0;
    /**
     * The server's per_page value; it is 0 until the first reply, and the scroll check needs at
     * least this many items before it loads another page.
     */
    int PAGE_SIZE;
    /**
     * Replaced with the RecyclerView's own manager on every scroll event, so the instance built in
     * onCreateView is only a starting value.
     */
    LinearLayoutManager layoutManager;
    // The searched word while the list shows search results, else null.
    public static String strSearch;
    // endregion

    // region ConstructorM
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_foro_temas, container, false);

        txt_categoria_titulo = (TextView) v.findViewById(R.id.txt_window);
        btnAdd = (FloatingActionButton) v.findViewById(R.id.btnAdd);
        ((MainBackActivity)getContext()).SetWindowTitle(getString(R.string.app_name_foro));
        layoutManager = new LinearLayoutManager(getActivity());

        // Of the five toolbar flags only the last is turned on for this screen; onPause turns all
        // five off again.
        MainBackActivity.ToolbarBtnsMan(false, false, false, false, true);

        Bundle bundle = this.getArguments();

        if (bundle != null)
        {
            // getInt returns 0 for a missing key, so a bundle without id_foro_cat loads category
            // 0.
            id_foro_cat = bundle.getInt("id_foro_cat");
            foro_categoria = bundle.getString("categoria");
            int nroResp = bundle.getInt("nroResp");
            strColor = bundle.getString("color");

            if (id_foro_cat > -1)
            {
                // Busy is set on the UI thread before the worker starts; CallbackLoaded clears it
                // when the reply arrives.
                GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                new Thread(new Runnable() {
                    @Override
                    public void run () {
                        // This fragment is passed as the GenericCallback, so the first page comes
                        // back in CallbackLoaded.
                        ForoTemasViewModel.fetch(getContext(), ForoTemasFragment.this, id_foro_cat, GlobalVariables.usuario.getId());
                    }
                }).start();

                txt_categoria_titulo.setText(foro_categoria);

                TextView txtNroRespuestas = (TextView) v.findViewById(R.id.txtNroRespuestas);
                txtNroRespuestas.setText(String.valueOf(nroResp));

                ConstraintLayout cl = (ConstraintLayout) v.findViewById(R.id.cl_titulo);
                // strColor must parse as a color; a null or malformed string throws here.
                cl.setBackgroundColor(Color.parseColor(strColor));
            }
        }

        // Guests get no add button; the listener below is still attached, but a GONE view cannot
        // be tapped.
        if(GlobalVariables.isInvitado(getContext()))
        {
            btnAdd.setVisibility(View.GONE);
        }

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Log.i("click", "click");
                if(!GlobalVariables.working.equals(""))
                {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else
                {
                    Fragment newFragment = new ForoTemaNewFragment();
                    Bundle bundle = new Bundle();
                    // The new-topic form reads these three keys and treats id_foro_cat 0 as no
                    // category.
                    bundle.putInt("id_foro_cat",id_foro_cat);
                    bundle.putString("Titulo",foro_categoria);
                    bundle.putString("color", strColor);
                    newFragment.setArguments(bundle);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Replacing main_container and adding to the back stack lets the form's
                    // popBackStackImmediate return here, which runs onCreateView again and fetches
                    // the list anew.
                    fm
                            .beginTransaction()
                            .replace(R.id.main_container, newFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        // These controls are static fields shared through MainBackActivity, so each onCreateView
        // replaces any listener an earlier screen set on them.
        MainBackActivity.btn_searchThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                boolean handle = false;
                Log.i("key press", String.valueOf(keyCode) + "... " + String.valueOf(KeyEvent.KEYCODE_SEARCH));
                // The log prints KEYCODE_SEARCH, but only KEYCODE_ENTER's key down presses the search
                // button, which refuses while a request runs.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    MainBackActivity.btn_searchThis.performClick();
                    handle= true;
                }
                return handle;
            }
        });

        MainBackActivity.bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!GlobalVariables.working.equals(""))
                {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else
                {
                    MainBackActivity.ToolbarMan(true);
                    MainBackActivity.txt_searchThis.requestFocus();
                    // The field is focused before showSoftInput is called, since the keyboard is
                    // only shown for a view that has focus.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(MainBackActivity.txt_searchThis, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });


        MainBackActivity.btn_back_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!GlobalVariables.working.equals(""))
                {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }
                else
                {
                    MainBackActivity.ToolbarMan(false);
                }
            }
        });

        // Both branches return the same view; a negative category only adds a notice.
        if(id_foro_cat > -1)
        {
            return v;
        }
        else{
            Snackbar.make(MainBackActivity.parentView, "No se encontro categoria", Snackbar.LENGTH_SHORT).show();
            return v;
        }
    }
    // endregion

    void SearchThis(){
        // Resetting current_page to 0 makes CallbackLoadedSearch rebuild the list from the reply
        // instead of appending to the old one.
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        current_page=0;
        // The word is stored before the request so that later scroll loads go to search;
        // CallbackLoaded sets it back to null.
        strSearch = MainBackActivity.txt_searchThis.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run () {
                // The worker reads current_page and strSearch from the fields when it runs, and
                // the reply comes back in CallbackLoadedSearch.
                ForoTemasViewModel.search(getContext(), ForoTemasFragment.this, id_foro_cat, GlobalVariables.usuario.getId(), current_page, strSearch);
            }
        }).start();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden and ToolbarMan(false) runs right after the thread starts, without
        // waiting for the reply.
        imm.hideSoftInputFromWindow(MainBackActivity.txt_searchThis.getWindowToken(), 0);
        MainBackActivity.ToolbarMan(false);
    }

    // region Callback - PopupMenu
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Only m_search is reported as handled, and it triggers nothing further.
        switch (item.getItemId()) {
            case R.id.m_search:
                return true;
            default:
                return false;
        }
    }
    // endregion

    // region Callbacks - TemasForo
    @Override
    public void CallbackLoaded(Object ve_data, String vsErrorMessage)
    {
        try
        {
            if (ve_data != null)
            {
                // The list is built only once data exists; if the RecyclerView cannot be found, a
                // notice is shown and the callback returns at once.
                mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_foro_temas);
                if(mRecyclerView == null)
                {
                    Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                mRecyclerView.setHasFixedSize(true);
                mLayoutManager = new LinearLayoutManager(getActivity());
                mRecyclerView.setLayoutManager(mLayoutManager);

                // The adapter reads the static ForoTemasViewModel.foroTemas, not ve_data, so that
                // holder must contain the page being shown.
                mAdapter = new ForoTemasListAdapter(ForoTemasViewModel.foroTemas.getData(), getActivity());
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.addOnScrollListener(recyclerViewOnScrollListener);
                // Clearing strSearch sends later scroll loads through fetchMore instead of search.
                strSearch = null;
                // Paging state comes from the reply. For example, per_page 10, current_page 1 and
                // last_page 3 let two more pages load by scrolling once at least 10 items are
                // listed.
                PAGE_SIZE = ((ForoTemas) ve_data).getPer_page();
                current_page = ((ForoTemas) ve_data).getCurrent_page();
                last_page = ((ForoTemas) ve_data).getLast_page();
            } else {
                if (vsErrorMessage != "")
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
            }
        }

        catch(Exception e)
        {
            Log.e("CallbackLoaded", "Foro tema. " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void CallbackLoadedMore(Object ve_data, String vsErrorMessage)
    {
        try
        {
            if (ve_data != null)
            {
                // Appending needs the list built by an earlier CallbackLoaded or
                // CallbackLoadedSearch.
                if(mRecyclerView == null)
                {
                    Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                    return;
                }

                ((ForoTemasListAdapter)mAdapter).AddMore(((ForoTemas) ve_data).getData());
                // AddMore on the line above extends the adapter's data, and notifyDataSetChanged
                // redraws every row.
                mAdapter.notifyDataSetChanged();

                PAGE_SIZE = ((ForoTemas) ve_data).getPer_page();
                // The server's current_page overwrites the value the scroll listener already
                // incremented.
                current_page = ((ForoTemas) ve_data).getCurrent_page();
                last_page = ((ForoTemas) ve_data).getLast_page();
            } else {
                if (vsErrorMessage != "")
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
            }
        }

        catch(Exception e)
        {
            Log.e("CallbackLoadedMore", "Foro tema. " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    @Override
    public void CallbackLoadedSearch(Object vs_data, String vsErrorMessage)
    {
        try
        {
            if (vs_data != null)
            {
                // 0 comes from SearchThis and 1 from a first search page, so both mean a fresh
                // search that rebuilds the list; higher values come from scrolling and append.
                // Example: a first reply with current_page 1 and last_page 3 rebuilds; a scroll
                // then passes 1 and leaves the field at 2, so the next reply takes the append
                // branch below.
                if(current_page==1 || current_page==0)
                {

                    mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_foro_temas);
                    if (mRecyclerView == null) {
                        Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    mRecyclerView.setHasFixedSize(true);
                    mLayoutManager = new LinearLayoutManager(getActivity());
                    mRecyclerView.setLayoutManager(mLayoutManager);

                    // The reply replaces the shared ForoTemasViewModel.foroTemas, which the new
                    // adapter below reads.
                    if (current_page == 0 || current_page==1)
                        ForoTemasViewModel.foroTemas = (ForoTemas) vs_data;
                    else {
                        ((ForoTemasListAdapter) mAdapter).AddMore(((ForoTemas) vs_data).getData());
                        mAdapter.notifyDataSetChanged();
                    }

                    mAdapter = new ForoTemasListAdapter(ForoTemasViewModel.foroTemas.getData(), getActivity());
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.addOnScrollListener(recyclerViewOnScrollListener);
                    PAGE_SIZE = ((ForoTemas) vs_data).getPer_page();
                    current_page = ((ForoTemas) vs_data).getCurrent_page();
                    last_page = ((ForoTemas) vs_data).getLast_page();


                }
                else
                {
                    // Append path: the list must already exist from an earlier rebuild.
                    if (mRecyclerView == null) {
                        Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    ((ForoTemasListAdapter) mAdapter).AddMore(((ForoTemas) vs_data).getData());
                    mAdapter.notifyDataSetChanged();

                    PAGE_SIZE = ((ForoTemas) vs_data).getPer_page();
                    current_page = ((ForoTemas) vs_data).getCurrent_page();
                    last_page = ((ForoTemas) vs_data).getLast_page();
                }
            } else {
                if (vsErrorMessage != "")
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
            }
        }

        catch(Exception e)
        {
            Log.e("CallbackLoaded", "Foro tema. " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }
    // endregion

    // region Recycler Bcr
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            // The manager is read back from the RecyclerView; the callbacks always set a
            // LinearLayoutManager there, so the cast holds.
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
            // Another page loads only when no request is running, pages remain, the last item is
            // visible, and the list holds at least a full page. Example: PAGE_SIZE 10, 10 items,
            // first visible position 4 and 6 visible rows give 4 + 6 >= 10, so a request starts.
            if((GlobalVariables.working != null) && current_page < last_page)
                if (GlobalVariables.working.isEmpty())
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // While search results are listed, the next search page is
                                // requested (search asks for pagActual + 1), and current_page
                                // above 1 makes CallbackLoadedSearch append it.
                                if(strSearch != null){
                                    ForoTemasViewModel.search(getContext(), ForoTemasFragment.this, id_foro_cat, GlobalVariables.usuario.getId(), current_page++, strSearch);
                                }
                                else{
                                    // The post-increment passes the current page and bumps the
                                    // field; the callback later overwrites it with the server's
                                    // value.
                                    ForoTemasViewModel.fetchMore(getContext(), ForoTemasFragment.this, id_foro_cat, GlobalVariables.usuario.getId(), current_page++);
                                }
                            }
                        }).start();
                        // Busy is set right after start() on the UI thread, so further scroll
                        // events in the same gesture fail the isEmpty check.
                        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                    }
        }
    };
    // endregion

    // region Search
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops menu items left by other screens before this menu is inflated.
        menu.clear();

        Log.i("Search", "onCreateOptionsMenu");

        inflater.inflate(R.menu.menu_search_noticias, menu);
        MenuItem menuItem = menu.findItem(R.id.m_search);

        // The host must be a MainActivity with an action bar here, or this line throws.
        SearchView searchView = new SearchView(((MainActivity) getContext()).getSupportActionBar().getThemedContext());

        MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setActionView(menuItem, searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit and text changes to the SearchView's default
                // handling; this screen runs its searches through txt_searchThis instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if(!GlobalVariables.working.equals("")) {
                Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
            }
            else {
                Log.i("Search", "click");
            }
        }});
    }

    public void onPause()
    {
        super.onPause();

        // Leaving the screen ends search mode and turns all five toolbar buttons off, undoing what
        // onCreateView turned on.
        if (MainBackActivity.searchMode) {
            MainBackActivity.ToolbarMan(false);
        }

        MainBackActivity.ToolbarBtnsMan(false, false, false, false, false);
    }

    // endregion


}
