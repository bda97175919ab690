/*
 * Shows the replies of one forum topic. With arguments present, it reads pos, id_foro and votado,
 * calls setWorking(true) and runs ForoDetalleViewModel.fetch for the topic and the current user on
 * a new thread. CallbackLoaded then lists ForoDetalleViewModel.foroDetalles. The add button opens
 * ForoDetalleNewFragment for the topic at pos in ForoTemasViewModel.foroTemas.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbedex.panialex.mentorias.adapters.ForoDetalleListAdapter;
import com.velbedex.panialex.mentorias.view.models.ForoDetalleViewModel;
import com.velbedex.panialex.mentorias.view.models.ForoTemasViewModel;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;

import static com.velbedex.panialex.mentorias.GlobalVariables.working;
import static com.velbedex.panialex.mentorias.MainBackActivity.parentView;

public class ForoTemaDetalleFragment extends Fragment implements GenericCallback {

	private RecyclerView mRecyclerView;
	private RecyclerView.Adapter mAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	FloatingActionButton bt_add;
	int pos, id_foro;
	View v;
	/**
	 * Read from the arguments with a default of 0. It is only stored here.
	 */
	int votado = 0;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		 v = inflater.inflate(R.layout.fragment_foro_tema_detalle, container, false);

		((MainBackActivity) getContext()).SetWindowTitle(getString(R.string.app_name_foro));
		Bundle bundle = getArguments();
		// Without arguments, nothing is fetched and the add button gets no listener; only a
		// Snackbar is shown.
		if (bundle != null){
			pos = bundle.getInt("pos");
			id_foro = bundle.getInt("id_foro");
			votado = bundle.getInt("votado");
			bt_add = (FloatingActionButton) v.findViewById(R.id.bt_add);

			GlobalVariables.setWorking(true,MainBackActivity.progress_bar);

			new Thread(new Runnable() {
				@Override
				public void run() {
					ForoDetalleViewModel.fetch(getContext(), ForoTemaDetalleFragment.this, id_foro, GlobalVariables.usuario.getId(), pos);
				}
			}).start();
			// Guests do not see the add button. The listener below is still attached.
			if (GlobalVariables.isInvitado(getContext())){
				bt_add.setVisibility(View.GONE);
			}
			bt_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!working.equals("")){
						Snackbar.make(parentView, working, Snackbar.LENGTH_LONG).show();
					}else {
						ForoDetalleNewFragment newFragment = new ForoDetalleNewFragment();
						Bundle bundle = new Bundle();
						// The reply form's id_foro comes from foroTemas at pos, not from this
						// fragment's id_foro field.
						bundle.putInt("id_foro", ForoTemasViewModel.foroTemas.getData().get(pos).getId());
						bundle.putInt("pos_foro", pos);
						newFragment.setArguments(bundle);
						FragmentManager fm = getActivity().getSupportFragmentManager();
						// Adding the transaction to the back stack lets the reply form's
						// popBackStackImmediate return to this screen.
						fm.beginTransaction().replace(R.id.main_container, newFragment).addToBackStack(null)
								.commit();
					}
				}
			});
		}else {
			Snackbar.make(parentView, "No se encontro el tema", Snackbar.LENGTH_SHORT).show();
		}
		MainBackActivity.ToolbarBtnsMan(false, false,false, false, false);
		return v;
	}

	@Override
	public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
		// Non-null data only signals success, and the list is read from the view model's static
		// field. A missing list view returns before the progress reset at the end.
		if (vs_data!=null) {
			mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_foro_detalle);
			if (mRecyclerView == null) {
				Snackbar.make(parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
				return;
			}
			mRecyclerView.setHasFixedSize(true);
			mLayoutManager = new LinearLayoutManager(getActivity());
			mRecyclerView.setLayoutManager(mLayoutManager);
			mAdapter = new ForoDetalleListAdapter(ForoDetalleViewModel.foroDetalles, getActivity());
			mRecyclerView.setAdapter(mAdapter);
		}else {
			if (vsErrorMessage!=""){
				GlobalVariables.ShowSnackbar(vsErrorMessage);
			}
		}
		// Reached after a successful bind or after an error message, so progress is reset in both
		// cases.
		GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
	}
}
