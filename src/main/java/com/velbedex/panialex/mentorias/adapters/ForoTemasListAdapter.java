/*
 * Lists forum topics in a RecyclerView, each row showing title, author, date and reply count, with
 * a separator under every row but the last. Tapping a row, unless a request is running, replaces
 * main_container in MainBackActivity with ForoTemaDetalleFragment, passing the row position, topic
 * id and voted flag, and adds the change to the back stack. The list is static, so AddMore can
 * append later pages to the list held by the most recently built adapter.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.ForoTemaDetalleFragment;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.models.ForoTema;

import java.util.List;

public class ForoTemasListAdapter extends RecyclerView.Adapter<ForoTemasListAdapter.ViewHolder> {
        public Context contextRV;
        /**
         * Static and replaced by each constructor, so AddMore and every instance act on the list
         * passed last; the list is stored as given, not copied.
         */
        public static List<ForoTema>  mDataset;

        // Provide a reference to the views for each data item
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView txt_pregunta;
            public TextView txt_user;
            public TextView txt_nro_respuestas;
            public TextView txt_fecha;
            public TextView txt_respuestas;
            public Context contextVH;
            View linea;

            public ViewHolder(View v,Context veContext) {
                super(v);
                txt_pregunta = (TextView) v.findViewById(R.id.txtTituloI);
                txt_user = (TextView) v.findViewById(R.id.txt_user_name);
                txt_nro_respuestas = (TextView) v.findViewById(R.id.txtNroRespuestas);
                txt_fecha = (TextView) v.findViewById(R.id.txtfecha);
                // Uses the same id as txt_nro_respuestas, so both fields refer to one view;
                // binding writes the count through this one.
                txt_respuestas = (TextView) v.findViewById(R.id.txtNroRespuestas);
                contextVH = veContext;
                linea = v.findViewById(R.id.linea);
                // Attached once per holder, so the row is read at click time through
                // getAdapterPosition; NO_POSITION, given while the row is being removed or before
                // layout catches up, skips the tap.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!GlobalVariables.working.equals("")){
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();//YA SE ESTA CONECTANDO AL SERVIDOR
                        }else {
                            int pos = getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION) {
                                /* event to detalle tema */
                                ForoTemaDetalleFragment newFragment = new ForoTemaDetalleFragment();
                                Bundle args = new Bundle();
                                args.putInt("pos", pos);
                                args.putInt("id_foro", mDataset.get(pos).getId());
                                args.putInt("votado", mDataset.get(pos).getVotado());
                                newFragment.setArguments(args);
                                // The cast requires the context given to the adapter to be a
                                // MainBackActivity.
                                FragmentManager fm = ((MainBackActivity) contextVH).getSupportFragmentManager();
                                fm.beginTransaction().replace(R.id.main_container, newFragment).addToBackStack(null).commit();
                            }
                        }
                    }
                });
            }
        }
        /**
         * Appends in order at the end of the shared list. An empty list adds nothing. The caller
         * must notify the adapter of the inserted range and of the previously last row, whose
         * separator now shows (or of the whole data set), since this method does not.
         */
        public static void AddMore(List<ForoTema> newData){
            for(ForoTema foro : newData){
                // Adding at index size() appends, so the new topics keep their order after the
                // existing ones.
                mDataset.add(mDataset.size(), foro);
            }
        }
        public ForoTemasListAdapter(List<ForoTema> myDataset, Context veContext) {
            mDataset = myDataset;
            contextRV = veContext;
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_foro_tema, parent, false);

            ViewHolder vh = new ViewHolder(v,contextRV);
            return vh;
        }


        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position){

            holder.txt_pregunta.setText(mDataset.get(position).getTitulo());
            holder.txt_user.setText(mDataset.get(position).getUser_name());
            holder.txt_fecha.setText(mDataset.get(position).getFecha());
            holder.txt_respuestas.setText(String.valueOf(mDataset.get(position).getRespuestas()));
            if(holder.linea != null){
                // E.g. with 10 topics only position 9 hides its separator; other rows set VISIBLE
                // in case a recycled holder was last before.
                if(position+1 == getItemCount()){
                    holder.linea.setVisibility(View.GONE);
                }else{
                    holder.linea.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so items added by AddMore count once the adapter is notified.
            return mDataset.size();
        }
    }
