/*
 * Lists Proforma entries in a RecyclerView with a title, a description, and a status label and
 * icon coloured by the state code, plus a divider hidden after the last row. Tapping a row
 * replaces MainBackActivity's main_container with a ProformaFragment given the proforma's id,
 * state, title and agenda id. It also receives mentoria_nro and grupo_id read from static fields
 * of ProformasFragment, which must hold the current group. The array is static, read by the click
 * listener by adapter position. While GlobalVariables.working holds a message, taps only show it
 * in a Snackbar.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.ProformaFragment;
import com.velbedex.panialex.mentorias.ProformasFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.models.Proforma;

public class ProformasListAdapter extends RecyclerView.Adapter<ProformasListAdapter.ViewHolder> {
    /**
     * Static, so each new adapter replaces the array that every holder's click listener reads.
     */
    public static Proforma[] mDataset;
    public Context contextRV;

    public ProformasListAdapter(Proforma[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    @Override
    public ProformasListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_proforma, parent, false);
        ProformasListAdapter.ViewHolder vh = new ProformasListAdapter.ViewHolder(v,contextRV);
        return vh;
    }

    @Override
    public void onBindViewHolder(ProformasListAdapter.ViewHolder holder, final int position) {
        // Divider shown on every row but the last, set both ways because holders are recycled;
        // skipped when linea is absent.
        if (holder.linea!=null){
            if(position+1==getItemCount()){
                holder.linea.setVisibility(View.GONE);
            }else {
                holder.linea.setVisibility(View.VISIBLE);
            }
        }
        String strUserOtro = "";
        // Proformas of other users get their name appended, so a title "Plan" owned by user "B"
        // reads "Plan - B"; the logged-in user's own proformas show the bare title.
        if (GlobalVariables.usuario.getId()!=mDataset[position].getUser_id()) {
            strUserOtro = " - "+mDataset[position].getUser_name();
        }
        holder.txtTitulo.setText(mDataset[position].getProforma_info().getTitulo()+strUserOtro);
        // A non-empty agenda title is appended to the description after one space.
        if (mDataset[position].getTitulo_agenda()!=null && !mDataset[position].getTitulo_agenda().isEmpty()){
            holder.txtDes.setText(mDataset[position].getProforma_info().getDescripcion()+" "+mDataset[position].getTitulo_agenda());
        } else {
            holder.txtDes.setText(mDataset[position].getProforma_info().getDescripcion());
        }
        String estado = null;
        // A switch on a String throws if getEstado returns null.
        switch (mDataset[position].getEstado()) {
            case "C":
                estado = "Completado";
                holder.imgEstado.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreenDark));
                holder.txtEstado.setTextColor (ContextCompat.getColor(contextRV, R.color.colorGreenDark));
                break;
            case "I":
                estado = "Inactivo";
                holder.txtEstado.setTextColor (ContextCompat.getColor(contextRV, R.color.colorGreyArrow));
                holder.imgEstado.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreyArrow));
                break;
            case "V":
                estado = "Vencido";
                holder.txtEstado.setTextColor (ContextCompat.getColor(contextRV, R.color.colorGreyArrow));
                holder.imgEstado.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreyArrow));
                break;
            case "P":
                estado = "Pendiente";
                holder.txtEstado.setTextColor(Color.RED);
                holder.imgEstado.setColorFilter(Color.RED);
                break;
            case "F":
                estado = "Finalizado";
                holder.txtEstado.setTextColor (ContextCompat.getColor(contextRV, R.color.colorGreenDark));
                holder.imgEstado.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreenDark));
                break;
            // Unknown codes also keep the colours left by whichever row this holder showed before.
            default:
                break;

        }
        // unknown states leave the status text unchanged
        if (estado != null) {
            holder.txtEstado.setText(estado);
        }


    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitulo;
        public TextView txtDes;
        TextView txtEstado;
        ImageView imgEstado;
        View linea;
        public Context contextVH;

        public ViewHolder(View v, Context veContext) {
            super(v);
            txtTitulo = v.findViewById(R.id.txtTituloI);
            txtDes = v.findViewById(R.id.txtDes);
            txtEstado = (TextView) v.findViewById(R.id.txtEstado);
            imgEstado = (ImageView) v.findViewById(R.id.imgEstadoPrforma);
            linea = v.findViewById(R.id.linea);
            contextVH = veContext;

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!GlobalVariables.working.equals("")){
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    }else {
                        int position = ViewHolder.this.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            ProformaFragment newFragment = new ProformaFragment();
                            Bundle args = new Bundle();
                            // The state is passed as its one-letter code, not the label shown in
                            // the row.
                            args.putInt("pos", position);
                            args.putInt("proforma_id", mDataset[position].getProforma_id());
                            args.putString("proforma_estado", mDataset[position].getEstado());
                            // These two values come from ProformasFragment's static fields, not
                            // from the Proforma, so they reflect whatever that fragment last
                            // stored.
                            args.putInt("mentoria_nro", ProformasFragment.mentoria_nro);
                            args.putInt("grupo_id", ProformasFragment.grupo_id);
                            args.putString("titulo",mDataset[position].getProforma_info().getTitulo());
                            args.putInt("agenda_id",mDataset[position].getAgenda_id());
                            newFragment.setArguments(args);

                            // The cast fails with ClassCastException unless the constructor's
                            // Context is a MainBackActivity.
                            FragmentManager fm = ((MainBackActivity)contextVH).getSupportFragmentManager();
                            // addToBackStack lets the back button return to this list.
                            fm.beginTransaction()
                                    .replace(R.id.main_container, newFragment)
                                    .addToBackStack(null)
                                    .commit();

                        }
                    }

                }
            });
        }
    }
}
