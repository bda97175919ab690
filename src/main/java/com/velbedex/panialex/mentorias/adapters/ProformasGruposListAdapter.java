/*
 * Lists ProformaGrupo entries in a RecyclerView with a title and an optional line naming the
 * entrepreneur and mentor, plus a divider hidden after the last row. Tapping a row replaces
 * MainBackActivity's main_container with a ProformasFragment given the position, the mentoria
 * number and the group id. The array is static, read by the holder's click listener by adapter
 * position and replaced by each new adapter. Taps only show a Snackbar while
 * GlobalVariables.working holds a message.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.ProformasFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.models.ProformaGrupo;

public class ProformasGruposListAdapter extends RecyclerView.Adapter<ProformasGruposListAdapter.ViewHolder> {
    /**
     * Static, so a newly built adapter changes what every holder's click listener reads.
     */
    public static ProformaGrupo[] mDataset;
    public Context contextRV;

    public ProformasGruposListAdapter(ProformaGrupo[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    @Override
    public ProformasGruposListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                 int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_proforma_gropo, parent, false);
        ProformasGruposListAdapter.ViewHolder vh = new ProformasGruposListAdapter.ViewHolder(v,contextRV);
        return vh;
    }

    @Override
    public void onBindViewHolder(ProformasGruposListAdapter.ViewHolder holder, final int position) {
        // Divider hidden only on the last row and shown otherwise, since holders are recycled;
        // skipped when the layout lacks linea.
        if (holder.linea!=null){
            if(position+1==getItemCount()){
                holder.linea.setVisibility(View.GONE);
            }else {
                holder.linea.setVisibility(View.VISIBLE);
            }
        }

        // Stays empty when neither name is present, which hides the view below.
        String strTemp = "";
        // Null and empty names are both treated as absent.
        if (mDataset[position].getNombre_emprendedor()!=null && !mDataset[position].getNombre_emprendedor().isEmpty()){
            strTemp = "Emprendedor "+mDataset[position].getNombre_emprendedor();
        }

        if (mDataset[position].getNombre_mentor()!=null && !mDataset[position].getNombre_mentor().isEmpty()){
            // When both names exist the mentor goes on a line of its own: "Emprendedor A" followed
            // by "Mentor B" gives "Emprendedor A\nMentor B".
            strTemp += (strTemp.isEmpty() ? "" : "\n")+"Mentor "+mDataset[position].getNombre_mentor();
        }
        holder.txtNombres.setText(strTemp);
        // GONE lets an empty names line take no space; VISIBLE is restored because a recycled
        // holder may have hidden it.
        if (strTemp.isEmpty()) {
            holder.txtNombres.setVisibility(View.GONE);
        }else{
            holder.txtNombres.setVisibility(View.VISIBLE);
        }
        holder.txtTitulo.setText(mDataset[position].getTitulo());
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
        public TextView txtNombres;
        public Context contextVH;
        public ConstraintLayout cl_title;
        View linea;

        public ViewHolder(View v, Context veContext) {
            super(v);
            txtTitulo = v.findViewById(R.id.txtTituloI);
            txtNombres = v.findViewById(R.id.txtNombres);
            contextVH = veContext;
            linea = v.findViewById(R.id.linea);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!GlobalVariables.working.equals("")){
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    }else {
                        // Clicks arriving while the adapter is updating get NO_POSITION and are
                        // ignored.
                        int position = ViewHolder.this.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            ProformaGrupo mo = mDataset[position];
                            ProformasFragment newFragment = new ProformasFragment();
                            Bundle args = new Bundle();
                            args.putInt("pos", position);
                            // The group's mentoria number and id travel with the position so the
                            // fragment can request that group's proformas.
                            args.putInt("mentoria_nro", mo.getMentoria_nro());
                            args.putInt("grupo_id", mo.getId());
                            newFragment.setArguments(args);

                            // Throws ClassCastException on click unless the constructor's Context
                            // is a MainBackActivity.
                            FragmentManager fm = ((MainBackActivity)contextVH).getSupportFragmentManager();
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
