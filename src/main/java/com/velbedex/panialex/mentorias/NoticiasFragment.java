/*
 * Shows a category's news in a RecyclerView, loaded one page at a time, and lets the toolbar
 * search box switch the list to search results for that category. Each request runs
 * NoticiasViewModel on a new thread and answers through CallbackLoaded for the first page,
 * CallbackLoadedMore for later pages, or CallbackLoadedSearch for search pages.
 * GlobalVariables.working acts as a shared busy flag: it is raised around each request and cleared
 * at the end of the callbacks, and the search button and the scroll listener start nothing while
 * it is non-empty. current_page, last_page and PAGE_SIZE are copied from each response and decide
 * when the scroll listener asks for another page.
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
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.adapters.NoticiasListAdapter;
import com.velbedex.panialex.mentorias.models.Noticias;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackMore;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackSearch;
import com.velbedex.panialex.mentorias.view.models.NoticiasViewModel;

public class NoticiasFragment extends Fragment implements GenericCallback, GenericCallbackMore, GenericCallbackSearch {

    int id_cat;
    TextView txt_paginas;
    TextView txt_des_cat;
    String des_cat;
    /**
     * Items per page as the server reports it (per_page); stays 0 until the first page arrives.
     */
    int PAGE_SIZE;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    LinearLayoutManager mLayoutManager;
    String actualProcess = "";
    /**
     * Page asked for by the first fetch in onCreateView, which sets it to 1.
     */
    int pagina = 0;
    /**
     * Last page number taken from the shared model in CallbackLoaded and shown by
     * setCurrentPageLabel.
     */
    int ultima_pag = 0;
    private View v;
    /**
     * Page numbers from the newest response; the scroll listener loads nothing once current_page
     * reaches last_page.
     */
    int current_page = 0;
    int last_page = 0;
    // The searched word while the list shows search results, else null.
    String strSearch;

    /**
     * Loads another page when the user scrolls to the bottom. It is attached only after a first
     * page or first search page has arrived, so PAGE_SIZE and the page fields are set by then.
     */
    private RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Read back on each scroll because the callbacks swap in a new LinearLayoutManager
            // whenever they rebuild the list.
            mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            int visibleItemCount = mLayoutManager.getChildCount();
            int totalItemCount = mLayoutManager.getItemCount();
            int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

            // No request while the busy flag is missing or raised, or once the last page is shown.
            if(GlobalVariables.working == null || current_page >= last_page || !GlobalVariables.working.isEmpty())
                return;
            // Example: 5 rows visible from position 15 of 20, with PAGE_SIZE 10, gives 5 + 15 >=
            // 20, so a page is loaded; a first page with fewer rows than PAGE_SIZE never loads
            // more. findFirstVisibleItemPosition gives -1 when no row is laid out.
            if(visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 && totalItemCount >= PAGE_SIZE)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The pre-increment asks for the page after the one shown.
                        // CallbackLoadedMore then overwrites current_page with the page the server
                        // reports. Search results go on with the next search page instead: search
                        // asks for pagActual + 1, and current_page above 1 makes
                        // CallbackLoadedSearch append it.
                        if(strSearch != null)
                            NoticiasViewModel.search(getContext(), NoticiasFragment.this, id_cat, GlobalVariables.usuario.getId(), current_page++, strSearch);
                        else
                            NoticiasViewModel.fetchMore(getContext(), NoticiasFragment.this, id_cat, ++current_page);
                    }
                }).start();
                // Raised on the UI thread right after the thread starts, so scroll events before
                // the response stop at the busy check above.
                GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
            }
        }
    };


    /**
     * Needs the arguments id_cat and des_cat; without a bundle it shows an error and returns the
     * bare layout, so no fetch, toolbar setup or search listener happens. It casts the context to
     * MainBackActivity and uses that activity's static toolbar views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_noticias, container, false);
        ((MainBackActivity) getContext()).SetWindowTitle("Noticias");

        txt_paginas = (TextView) v.findViewById(R.id.txt_pag);
        txt_des_cat = (TextView) v.findViewById(R.id.txt_des_cat);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            id_cat = bundle.getInt("id_cat");
            pagina = 1;
            ultima_pag = 1;
            des_cat = bundle.getString("des_cat");
            txt_des_cat.setText(des_cat);
        } else{
            Snackbar.make(MainBackActivity.parentView, "Error, bundle null", Snackbar.LENGTH_SHORT).show();
            return v;
        }

        // Raised before the thread starts so the search button refuses until CallbackLoaded clears
        // it.
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        new Thread(new Runnable() {
            @Override
            public void run() {
                NoticiasViewModel.fetch(getContext(), NoticiasFragment.this, id_cat, pagina);
            }
        }).start();

        MainBackActivity.ToolbarBtnsMan(false, false, false, false, true);

        MainBackActivity.btn_searchThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GlobalVariables.working.equals("")){
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                }else {
                    SearchThis();
                }
            }
        });

        MainBackActivity.txt_searchThis.setImeActionLabel("Buscar", EditorInfo.IME_ACTION_SEARCH);
        MainBackActivity.txt_searchThis.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("key press", String.valueOf(keyCode) + "... " + String.valueOf(KeyEvent.KEYCODE_SEARCH));
                // Key down only; it presses the search button, which refuses while a request runs.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    MainBackActivity.btn_searchThis.performClick();
                    return true;
                }
                return false;
            }
        });

        return v;
    }

    /**
     * Starts a new search from the first page with the text now in the toolbar box. current_page 0
     * makes the search ask for page 1 and makes CallbackLoadedSearch rebuild the list instead of
     * appending. strSearch stays set, so later scrolling goes on with the search.
     */
    void SearchThis(){
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        current_page = 0;
        strSearch = MainBackActivity.txt_searchThis.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                NoticiasViewModel.search(getContext(), NoticiasFragment.this, id_cat, GlobalVariables.usuario.getId(), current_page, strSearch);
            }
        }).start();

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(MainBackActivity.txt_searchThis.getWindowToken(), 0);

        MainBackActivity.ToolbarMan(false);
    }

    /**
     * Handles the first page. On data it builds a fresh layout manager and adapter over
     * NoticiasViewModel.noticias.getNoticia(), so it relies on the view model having stored the
     * response, while the page fields are read from vs_data itself. On null data it only shows
     * vsErrorMessage. The busy flag is cleared at the end, but the early return when no
     * RecyclerView is found skips that.
     */
    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
        if(vs_data != null){
            ultima_pag = NoticiasViewModel.noticias.getLast_page();
            setCurrentPageLabel();
            mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_news);

            if (mRecyclerView == null) {
                Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                return;
            }

            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);

            mAdapter = new NoticiasListAdapter(NoticiasViewModel.noticias.getNoticia(), getActivity());
            mRecyclerView.setAdapter(mAdapter);

            actualProcess = "";
            // Leaves search mode, so the scroll listener goes back to fetchMore.
            strSearch = null;
            mRecyclerView.addOnScrollListener(recyclerViewOnScrollListener);

            // Copied after the adapter and listener are in place; the listener reads them on its
            // next scroll.
            PAGE_SIZE = ((Noticias)vs_data).getPer_page();
            current_page    = ((Noticias)vs_data).getCurrent_page();
            last_page =       ((Noticias)vs_data).getLast_page();

        }else{
            if(vsErrorMessage != "")
            {
                Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
            actualProcess = "";
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    /**
     * Shows ultima_pag, the last page number set in CallbackLoaded, not the page now shown.
     */
    public void setCurrentPageLabel(){
        txt_paginas.setText(String.valueOf(ultima_pag));
    }

    /**
     * Appends a later page to the existing adapter, then takes the page fields from the response
     * so the listener knows whether more pages remain. Any exception here is logged and sent to
     * Crashlytics and the busy flag is still cleared; the early return when no RecyclerView exists
     * skips that.
     */
    @Override
    public void CallbackLoadedMore(Object ve_data, String vsErrorMessage) {
        try {
            if (ve_data != null) {
                if (mRecyclerView == null) {
                    Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                // Assumes mAdapter is the NoticiasListAdapter created by CallbackLoaded or
                // CallbackLoadedSearch.
                NoticiasListAdapter naddmas = (NoticiasListAdapter) mAdapter;

                naddmas.AddMore(((Noticias) ve_data).getNoticia());
                mAdapter.notifyDataSetChanged();

                PAGE_SIZE = ((Noticias) ve_data).getPer_page();
                current_page = ((Noticias) ve_data).getCurrent_page();
                last_page = ((Noticias) ve_data).getLast_page();
            } else {
                if (vsErrorMessage != "") {
                    Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
        }catch (Exception e){
            Log.e("CallbackLoadedMore", "Foro tema. " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    /**
     * Handles a search page. With current_page 0 (from SearchThis) or 1 the list is rebuilt; a
     * higher value appends. Example: after a first search page reports current_page 1, a scroll
     * passes 1 to search, which asks for page 2 and leaves current_page at 2, so this method
     * appends. Search responses are read with getData(), plain listings with getNoticia().
     */
    @Override
    public void CallbackLoadedSearch(Object vs_data, String vsErrorMessage) {
        try {
            if (vs_data != null) {
                if(current_page == 1 || current_page == 0){
                    // Looked up here too: after a failed first page CallbackLoaded never set it.
                    mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_news);
                    if (mRecyclerView == null) {
                        Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                        return;
                    }

                    mRecyclerView.setHasFixedSize(true);
                    mLayoutManager = new LinearLayoutManager(getActivity());
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    if (current_page != 0 && current_page != 1) {
                        NoticiasListAdapter naddmas = (NoticiasListAdapter) mAdapter;
                        naddmas.AddMore(((Noticias) vs_data).getData());
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // The shared model now holds the search response, which the new adapter
                        // below reads.
                        NoticiasViewModel.noticias = ((Noticias) vs_data);
                    }
                    mAdapter = new NoticiasListAdapter(NoticiasViewModel.noticias.getData(), getActivity());
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.addOnScrollListener(recyclerViewOnScrollListener);

                    PAGE_SIZE = ((Noticias) vs_data).getPer_page();
                    current_page = ((Noticias) vs_data).getCurrent_page();
                    last_page = ((Noticias) vs_data).getLast_page();
                }else{
                    if (mRecyclerView == null) {
                        Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    NoticiasListAdapter naddmas = (NoticiasListAdapter) mAdapter;

                    naddmas.AddMore(((Noticias) vs_data).getData());
                    mAdapter.notifyDataSetChanged();

                    // Taken from the response so the next scroll continues from the page just
                    // added.
                    PAGE_SIZE = ((Noticias) vs_data).getPer_page();
                    current_page = ((Noticias) vs_data).getCurrent_page();
                    last_page = ((Noticias) vs_data).getLast_page();
                }
            } else {
                if (vsErrorMessage != "") {
                    // Search errors go through GlobalVariables.ShowSnackbar rather than the
                    // activity's parentView.
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
                }
            }
        }catch (Exception e){
            Log.e("CallbackLoaded", "Foro tema. " + e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    /**
     * Closes the search bar when it is open and turns off every toolbar button, including the
     * fifth one that onCreateView turned on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(MainBackActivity.searchMode) {
            MainBackActivity.ToolbarMan(false);
        }
        MainBackActivity.ToolbarBtnsMan(false, false, false, false, false);
    }
}
