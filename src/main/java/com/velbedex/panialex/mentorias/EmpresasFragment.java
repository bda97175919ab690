/*
 * Lists the companies held in EmpresasViewModel.empresas in a vertical RecyclerView using
 * EmpresasListEmpresasAdapter. The list must already be filled when the view is created, because
 * nothing is fetched here. Messages and the progress reset go through SplashActivity's parentView
 * and progress_bar.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbedex.panialex.mentorias.adapters.EmpresasListEmpresasAdapter;
import com.velbedex.panialex.mentorias.view.models.EmpresasViewModel;

public class EmpresasFragment extends Fragment {




	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;

	/**
	 * Android recreates fragments through a public no-argument constructor, so this constructor
	 * must stay.
	 */
	public EmpresasFragment() {
		// Required empty public constructor
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_empresas, container, false);
		mRecyclerView = (RecyclerView) v.findViewById(R.id.empresas_list_empresas);
		// When the list view is missing, the fragment shows a short Snackbar and returns null.
		// This path returns before the setWorking(false) call below.
		if (mRecyclerView == null) {
			Snackbar.make(SplashActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
			return null;
		}
		// Fixed size tells RecyclerView that adapter changes do not alter its own dimensions,
		// which lets it skip a full relayout.
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new EmpresasListEmpresasAdapter(EmpresasViewModel.empresas, getActivity());
		mRecyclerView.setAdapter(mAdapter);
		GlobalVariables.setWorking(false,SplashActivity.progress_bar);
		return v;

	}
}
