/*
 * Lists Pregunta titles in a RecyclerView and, on tap, replaces MainBackActivity's main_container
 * with a PreguntaFragment that receives only the tapped position. The array is a static field that
 * the holder's click listener reads by adapter position and that each new adapter replaces. A
 * divider separates rows and is hidden after the last one. While GlobalVariables.working holds a
 * message, taps show it in a Snackbar and do not navigate.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.PreguntaFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.models.Pregunta;

public class PreguntasListPreguntasAdapter extends RecyclerView.Adapter<PreguntasListPreguntasAdapter.ViewHolder> {
    /**
     * Static, so building another adapter of this class replaces the data every existing holder
     * reads.
     */
    public static Pregunta[] mDataset;
    public Context contextRV;

    public PreguntasListPreguntasAdapter(Pregunta[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    @Override
    public PreguntasListPreguntasAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_preguntas_list, parent, false);
        PreguntasListPreguntasAdapter.ViewHolder vh = new PreguntasListPreguntasAdapter.ViewHolder(v,contextRV);
        return vh;
    }

    @Override
    public void onBindViewHolder(PreguntasListPreguntasAdapter.ViewHolder holder, final int position) {
        holder.mTextView.setText(mDataset[position].getTitulo());
        // findViewById returns null when the layout has no linea view, so the divider handling is
        // skipped then.
        if (holder.linea!=null){
            // Only the last row hides its divider: with 3 items, position 2 gives 3 == 3; VISIBLE
            // is set otherwise because a recycled holder may have been the last row.
            if(position+1==getItemCount()){
                holder.linea.setVisibility(View.GONE);
            }else {
                holder.linea.setVisibility(View.VISIBLE);
            }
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
        public TextView mTextView;
        public Context contextVH;
        public ConstraintLayout cl_title;
        LinearLayout linea;

        public ViewHolder(View v, Context veContext) {
            super(v);
            mTextView = v.findViewById(R.id.txt_preg_item);
            contextVH = veContext;
            cl_title = v.findViewById(R.id.item_title);
            linea = v.findViewById(R.id.linea);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!GlobalVariables.working.equals("")){
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    }else {
                        // NO_POSITION during adapter updates makes the click a no-op.
                        int position = ViewHolder.this.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            Pregunta mo = mDataset[position];
                            PreguntaFragment newFragment = new PreguntaFragment();
                            Bundle args = new Bundle();
                            // Only the position is passed, so the fragment must find the question
                            // by that index.
                            args.putInt("pos", position);
                            newFragment.setArguments(args);

                            // The cast requires the constructor's Context to be a
                            // MainBackActivity; any other Context throws ClassCastException on
                            // click.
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
