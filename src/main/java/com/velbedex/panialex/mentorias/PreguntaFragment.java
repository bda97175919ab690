/*
 * Shows one FAQ entry, taken from the shared PreguntasViewModel.preguntas array at the index
 * passed as "pos", with its positive and negative vote counts. If the entry has not been voted on,
 * tapping either thumb sends a vote on a new thread through VotarPreguntaViewModel, and the
 * matching callback updates the entry in the shared array and the counter on screen. The votado
 * and tipo_voto values stored in that array decide whether vote listeners are attached and which
 * icon is greyed out.
 */
package com.velbedex.panialex.mentorias;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.PreguntasViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarNegaCallbackViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarPosCallbackViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarPreguntaViewModel;

public class PreguntaFragment extends Fragment implements VotarPosCallbackViewModel, VotarNegaCallbackViewModel {

    /**
     * Index into PreguntasViewModel.preguntas; stays 0 when no bundle is given.
     */
    private int pos;
    ImageView imgVotoPos;
    ImageView imgVotoNega;
    TextView txt_v_pos;
    TextView txt_v_nega;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pregunta, container, false);

        ((MainBackActivity) getContext()).SetWindowTitle("FAQ");
        TextView txt_pregunta = (TextView) v.findViewById(R.id.txt_pregunta);
        TextView txt_respuesta = (TextView) v.findViewById(R.id.txt_respuesta);
        imgVotoPos = (ImageView) v.findViewById(R.id.imgVotoPos);
        imgVotoNega = (ImageView) v.findViewById(R.id.imgVotoNega);
        txt_v_pos = (TextView) v.findViewById(R.id.txtVPos);
        txt_v_nega = (TextView) v.findViewById(R.id.txtVNega);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Bundle.getInt returns 0 when the key is missing.
            pos = bundle.getInt("pos");
        }

        // A negative pos leaves the views unfilled and attaches no listeners.
        if(pos > -1){
            txt_pregunta.setText(PreguntasViewModel.preguntas[pos].getTitulo());
            txt_respuesta.setText(PreguntasViewModel.preguntas[pos].getDetalle());
            txt_v_pos.setText(String.valueOf(PreguntasViewModel.preguntas[pos].getV_positivo()));
            txt_v_nega.setText(String.valueOf(PreguntasViewModel.preguntas[pos].getV_negativo()));

            // Listeners are attached only for an entry not yet voted; after a successful vote they
            // stay attached, and the votado check inside each click then blocks a second vote.
            if(PreguntasViewModel.preguntas[pos].getVotado() == 0) {
                imgVotoPos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!GlobalVariables.working.equals("")){
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        }else {
                            // Guests get neither a request nor a message; votado is checked again
                            // because the listener outlives a successful vote.
                            if (GlobalVariables.working == "" && PreguntasViewModel.preguntas[pos].getVotado() == 0 && !GlobalVariables.isInvitado(getContext())) {
                                GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sends the user id, the entry's id, "D" and pos; the
                                        // callback indexes with the field pos, not the vs_pos it
                                        // receives.
                                        VotarPreguntaViewModel.fetchPos(getContext(), PreguntaFragment.this, GlobalVariables.usuario.getId(), PreguntasViewModel.preguntas[pos].getId(), "D", pos);
                                    }
                                }).start();
                            }
                        }
                    }
                });

                imgVotoNega.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!GlobalVariables.working.equals("")){
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        }else {
                            if (GlobalVariables.working == "" && PreguntasViewModel.preguntas[pos].getVotado() == 0 && !GlobalVariables.isInvitado(getContext())) {
                                GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        VotarPreguntaViewModel.fetchNega(getContext(), PreguntaFragment.this, GlobalVariables.usuario.getId(), PreguntasViewModel.preguntas[pos].getId(), "D", pos);
                                    }
                                }).start();
                            }
                        }
                    }
                });
            }else{
                EnableDisableVotos();
            }
        }
        return v;
    }

    /**
     * Greys out the thumb the user did not choose: tipo_voto "N" greys the positive icon, "P" the
     * negative one, and any other value changes nothing.
     */
    void EnableDisableVotos(){
        if(PreguntasViewModel.preguntas[pos].getTipo_voto().equals("N"))
            imgVotoPos.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreySeparator));
        if(PreguntasViewModel.preguntas[pos].getTipo_voto().equals("P"))
            imgVotoNega.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorGreySeparator));
    }

    /**
     * On an "ok" reply adds one to the stored positive count, for example 7 becomes 8 without
     * rereading it from the server, shows it, and marks the entry voted with "P" so reopening it
     * attaches no listeners. Other replies are only logged. The busy flag is cleared on every
     * path.
     */
    @Override
    public void CallbackVotarPosLoaded(Object vs_data, String vs_Cabecera_Detalle, int vs_pos) {
        if(vs_data != null){
            ResponseOk res = ((ResponseOk)vs_data);
            if(res.getMsg().equals("ok"))
            {
                PreguntasViewModel.preguntas[pos].setV_positivo(PreguntasViewModel.preguntas[pos].getV_positivo() + 1);
                txt_v_pos.setText(String.valueOf(PreguntasViewModel.preguntas[pos].getV_positivo()));
                PreguntasViewModel.preguntas[pos].setVotado(1);
                PreguntasViewModel.preguntas[pos].setTipo_voto("P");

                EnableDisableVotos();
            }else{
                Log.d("Debug", "Votado pos = " + res.getMsg());
            }
        }else{
            Snackbar.make(MainBackActivity.parentView, "Error, votado pos vacio", Snackbar.LENGTH_SHORT).show();
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }

    /**
     * Same steps as CallbackVotarPosLoaded for the negative count, marking the entry with "N" so
     * the positive icon is greyed.
     */
    @Override
    public void CallbackVotarNegaLoaded(Object vs_data, String vs_Cabecera_Detalle, int vs_pos) {
        if(vs_data != null){
            ResponseOk res = ((ResponseOk)vs_data);
            if(res.getMsg().equals("ok"))
            {
                Log.d("Debug", "Votado pos ok");
                PreguntasViewModel.preguntas[pos].setV_negativo(PreguntasViewModel.preguntas[pos].getV_negativo() + 1);
                txt_v_nega.setText(String.valueOf(PreguntasViewModel.preguntas[pos].getV_negativo()));
                PreguntasViewModel.preguntas[pos].setVotado(1);
                PreguntasViewModel.preguntas[pos].setTipo_voto("N");

                EnableDisableVotos();
            }else{
                Log.d("Debug", "Votado pos = " + res.getMsg());
            }
        }else{
            Snackbar.make(MainBackActivity.parentView, "Error, votado nega vacio", Snackbar.LENGTH_SHORT).show();
        }
        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
    }


}
