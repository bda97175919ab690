/*
 * A form for posting a reply to a forum topic. The arguments carry id_foro and pos_foro. When
 * id_foro is present, the header shows the title, author, date and round avatar of the topic at
 * pos_foro in ForoTemasViewModel.foroTemas, so that list must still hold the topic. Send validates
 * the reply, calls setWorking(true) and runs ForoDetalleNewViewModel.fetch on a new thread.
 * CallbackLoaded closes the form on an "ok" response and always calls setWorking(false).
 */
package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.ForoDetalleNewViewModel;
import com.velbedex.panialex.mentorias.view.models.ForoTemasViewModel;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.squareup.picasso.Picasso;

import static com.velbedex.panialex.mentorias.GlobalVariables.working;
import static com.velbedex.panialex.mentorias.MainBackActivity.parentView;

public class ForoDetalleNewFragment extends Fragment implements GenericCallback {
	EditText txtRespuesta;
	TextView txtCabFecha, txtCabUser, txtCabTitulo, txtCabRol;
	ImageView imgCabUser;
	int id_foro;
	int pos_foro;
	/**
	 * This field is static, so every instance shares it. Once it holds a positive size, later
	 * instances reuse it instead of measuring again.
	 */
	static int px;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_foro_detalle_new, container, false);
		txtRespuesta = (EditText) v.findViewById(R.id.txtRespuesta);
		txtCabTitulo = (TextView)v.findViewById(R.id.txtTitle);
		txtCabUser = (TextView)v.findViewById(R.id.txtUserTitle);
		txtCabRol = (TextView)v.findViewById(R.id.txtTitleRol);
		txtCabFecha = (TextView)v.findViewById(R.id.txtFechaTitle);
		imgCabUser = (ImageView)v.findViewById(R.id.imgUserCab);
		// Asks for the soft keyboard implicitly so the user can type the reply straight away.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(txtRespuesta, InputMethodManager.SHOW_IMPLICIT);
		((MainBackActivity) getContext()).SetWindowTitle("Foro");
		// The arguments bundle is used without a null check, so this fragment must always be
		// created with arguments.
		Bundle bundle = getArguments();
		// A missing id_foro gives -1, which skips the header block below. A missing pos_foro gives
		// 0.
		id_foro = bundle.getInt("id_foro", -1);
		pos_foro = bundle.getInt("pos_foro");
		if (id_foro>-1){
			txtCabTitulo.setText(ForoTemasViewModel.foroTemas.getData().get(pos_foro).getTitulo());
			txtCabUser.setText(ForoTemasViewModel.foroTemas.getData().get(pos_foro).getUser_name());
			txtCabFecha.setText(ForoTemasViewModel.foroTemas.getData().get(pos_foro).getFecha_detalle());


			// Image size: view height first, screen width as fallback
			if (px<1) {
				px = GlobalVariables.dpToPx(imgCabUser.getHeight(),getContext());
			}if (px<1){
				Point displaySize = new Point();
				((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay().getSize(displaySize);
				px = GlobalVariables.dpToPx(displaySize.x,getContext());
			}

			// The avatar URL is the company path, then "/storage", then the topic's user_img. The
			// image is resized to a px square only when it is larger (onlyScaleDown), then
			// centre-cropped and made round. perfil_griz is shown while loading and on error.
			Picasso
					.with(getContext())
					.load(GlobalVariables.empresa.getPath()+"/storage" + ForoTemasViewModel.foroTemas.getData().get(pos_foro).getUser_img())
					.resize(px,px)
					.onlyScaleDown()
					.centerCrop()
					.error(R.drawable.perfil_griz)
					.placeholder(R.drawable.perfil_griz)
					.transform(new CircleTransform())
					.into(imgCabUser);
		}

		Button bt_enviar = (Button)v.findViewById(R.id.btEnviar);
		Button bt_cancelar = (Button)v.findViewById(R.id.bt_cancelar);
		bt_enviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!working.equals("")){
					Snackbar.make(parentView, working, Snackbar.LENGTH_LONG).show();
				}else {
					// An empty reply only shows a message. No request is started and the working
					// state is not touched.
					if (txtRespuesta.getText().toString().isEmpty()) {
						Snackbar.make(parentView, "Debe escribir una respuesta", Snackbar.LENGTH_SHORT).show();
					} else {
						GlobalVariables.setWorking(true,MainBackActivity.progress_bar);
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The reply text is read inside the new thread when it runs, not
								// when the button is clicked.
								ForoDetalleNewViewModel.fetch(getContext(), ForoDetalleNewFragment.this, txtRespuesta.getText().toString(), id_foro);
							}
						}).start();

						// Hides the keyboard as soon as the send has started, without waiting for
						// the response.
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtRespuesta.getWindowToken(), 0);
					}
				}
			}
		});
		bt_cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!working.equals("")){
					Snackbar.make(parentView, working, Snackbar.LENGTH_LONG).show();
				}else {
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}
			}
		});
		return v;
	}

	@Override
	public void CallbackLoaded(Object vs_data, String vsErrorMessage) {
		if (vs_data!=null){
			try {
				ResponseOk rs = (ResponseOk)vs_data;
				// Only msg "ok" counts as success: it shows a confirmation and pops back to the
				// topic. Any other msg is shown, and the form stays open with its text.
				if (rs.getMsg().equals("ok")){
					Snackbar.make(parentView, "Datos enviados con exito", Snackbar.LENGTH_SHORT).show();
					getActivity().getSupportFragmentManager().popBackStackImmediate();
				}else{
					Snackbar.make(parentView, rs.getMsg(), Snackbar.LENGTH_SHORT).show();
				}
			}catch (Exception e){
				GlobalVariables.ShowSnackbar(e.getMessage());
				e.printStackTrace();
				Crashlytics.logException(e);
			}
		}else{
			if (vsErrorMessage!=""){
				GlobalVariables.ShowSnackbar(vsErrorMessage);
			}
		}
		// Resets the progress state on every outcome so the buttons accept input again.
		GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
	}
}
