/*
 * Fills the about screen with the company's about text, then appends build details: the app's
 * version code, the version code stored on GlobalVariables.empresa, and
 * GlobalVariables.msg_desarrollo. No data is loaded here, so setWorking(false) is called on
 * MainBackActivity's progress bar before the view is returned.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static com.velbedex.panialex.mentorias.MainBackActivity.progress_bar;

public class AcercaDeFragment extends Fragment {
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_acerca_de, container, false);
		TextView txtAcercaDe = (TextView) v.findViewById(R.id.txtAcercaDe);
		txtAcercaDe.setText(GlobalVariables.empresa.getAcercaDe()+
						"\nApp ver info \nvercion_code "+
				"\nApp var: "+GlobalVariables.version_code +
				"\npersisten: "+GlobalVariables.empresa.getVersion_code()+"\n"+
				GlobalVariables.msg_desarrollo);
		GlobalVariables.setWorking(false,progress_bar);
		return v;
	}

}
