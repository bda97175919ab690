/*
 * Shows forum categories in a two-column grid. onCreateView sets the title, calls setWorking(true)
 * and runs ForoCategoriasViewModel.fetch on a new thread. The view model reports back through
 * CallbackLoaded, which builds the grid from ForoCategoriasViewModel.foroCategorias and calls
 * setWorking(false) on every path except the missing-list return. The field v keeps the inflated
 * layout so the callback can find the list inside it.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.adapters.ForoCategoriasListAdapter;
import com.velbedex.panialex.mentorias.view.models.ForoCategoriasViewModel;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;

import static com.velbedex.panialex.mentorias.MainBackActivity.parentView;

public class ForoCategoriasFragment extends Fragment implements GenericCallback {


	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	View v;
	public ForoCategoriasFragment(){

	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_foro_categorias, container, false);
		((MainBackActivity) getContext()).SetWindowTitle(getString(R.string.app_name_foro));
		GlobalVariables.setWorking(true,MainBackActivity.progress_bar);
		// The fetch runs off the main thread, so onCreateView returns the layout without waiting
		// for the data.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ForoCategoriasViewModel.fetch(getContext(), ForoCategoriasFragment.this);
			}
		}).start();
		return v;
	}

	@Override
	public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
		// Non-null data only signals success. The adapter reads the categories from the view
		// model's static field, not from vs_data.
		if (vs_data!=null) {
			try {
				mRecyclerView = (RecyclerView) v.findViewById(R.id.rv);
				if (mRecyclerView == null) {
					Snackbar.make(parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
					return;
				}
				mRecyclerView.setHasFixedSize(true);
				// With a span count of 2, items fill rows of two. For example, 5 categories give 3
				// rows, and the last row holds one item.
				mLayoutManager = new GridLayoutManager(getContext(), 2);
				mRecyclerView.setLayoutManager(mLayoutManager);
				mAdapter = new ForoCategoriasListAdapter(ForoCategoriasViewModel.foroCategorias, getActivity());
				mRecyclerView.setAdapter(mAdapter);
				Log.d("debug", "llego");
				if (ForoCategoriasViewModel.foroCategorias == null){
					Log.d("debug", "array null");
				}
			} catch (Exception e) {
				Log.d("Debug", String.valueOf(e.getMessage()));
				GlobalVariables.ShowSnackbar(e.getMessage());
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}else {
			if (vsErrorMessage!=""){
				GlobalVariables.ShowSnackbar(vsErrorMessage);
			}
		}
		GlobalVariables.setWorking(false,MainBackActivity.progress_bar);



	}
}
