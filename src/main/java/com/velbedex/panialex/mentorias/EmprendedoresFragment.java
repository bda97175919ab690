/*
 * Shows the current user's entrepreneurs as a vertical list. It binds an EmprendedoresListAdapter
 * to UserProfileViewModel.usuario's emprendedores, so that profile must already be loaded when the
 * view is created; the fragment starts no load itself. Both the normal path and the error path end
 * with setWorking(false) on MainBackActivity's progress bar.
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

import com.velbedex.panialex.mentorias.adapters.EmprendedoresListAdapter;
import com.velbedex.panialex.mentorias.view.models.UserProfileViewModel;

import static com.velbedex.panialex.mentorias.MainBackActivity.parentView;
import static com.velbedex.panialex.mentorias.MainBackActivity.progress_bar;

public class EmprendedoresFragment extends Fragment{




	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_emprendedores, container, false);
		RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.rv);
		// When the layout has no list view, the fragment warns the user, pops itself off the back
		// stack and returns null, so it shows no view.
		if (mRecyclerView == null) {
			Snackbar.make(parentView, "RecyclerView is empty", Snackbar.LENGTH_LONG).show();
			GoBack();
			GlobalVariables.setWorking(false,progress_bar);
			return null;
		}
		mRecyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		// The adapter also receives the fragment manager, alongside the list and the activity.
		RecyclerView.Adapter mAdapter = new EmprendedoresListAdapter(UserProfileViewModel.usuario.getEmprendedores(), getActivity(),getFragmentManager());
		mRecyclerView.setAdapter(mAdapter);
		GlobalVariables.setWorking(false,progress_bar);
		return v;
	}

	/**
	 * Resets the progress state, then pops the back stack at once instead of queueing the pop.
	 */
	private void GoBack(){
		GlobalVariables.setWorking(false,progress_bar);
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}


}
