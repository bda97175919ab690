package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.SplashActivity;
import com.velbedex.panialex.mentorias.models.Empresa;

/**
 * Lists companies on SplashActivity. Tapping one stores it as the current company and goes to
 * login.
 */
public class EmpresasListEmpresasAdapter extends RecyclerView.Adapter<EmpresasListEmpresasAdapter.ViewHolder> {
    /**
     * Static so the static ViewHolder click handler can read it. The last constructed adapter's
     * array is used by all instances.
     */
    public static Empresa[] mDataset;
    public Context contextRV;

    // Provide a suitable constructor (depends on the kind of dataset)
    public EmpresasListEmpresasAdapter(Empresa[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public EmpresasListEmpresasAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empresas_list, parent, false);
        EmpresasListEmpresasAdapter.ViewHolder vh = new EmpresasListEmpresasAdapter.ViewHolder(v, contextRV);//No sirve de nada editar las dimensiones de "v", mejor donde se le asignan los elementos hijos bajo onBindViewHolder
        return vh;
    }

    // The item layout is one TextView, which shows the empresa's name
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(mDataset[position].getNombre());
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    // Provide a reference to the views for each data item
    //Complex data items may need more than one view per item, and you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public Context contextVH;
        public ViewHolder(View v, Context veContext) {
            super(v);
            contextVH = veContext;
            v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!GlobalVariables.working.equals("")) {
                            // Uses SplashActivity.parentView and casts contextVH to
                            // SplashActivity. This adapter works only with a SplashActivity
                            // context.
                            Snackbar.make(SplashActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                            return;
                        } else {
                            int pos = getAdapterPosition();
                            // Check if an item was deleted, but the user clicked it before the UI removed it
                            if (pos != RecyclerView.NO_POSITION) {
                                // We can access the data within the views
                                Empresa EmpresaClicked = mDataset[pos];
                                // The company must be stored before GoLogin. Other screens build
                                // image URLs from GlobalVariables.empresa.getPath().
                                GlobalVariables.setEmpresa(EmpresaClicked);
                                ((SplashActivity)contextVH).GoLogin();
                            }
                        }
                    }
                });
        }
    }

    //Devuelven los datos de la empresa en la posicion indicada
    public int getEmpresaId(int pos){
        // pos is not range-checked, so an index outside mDataset throws
        // ArrayIndexOutOfBoundsException.
        return mDataset[pos].getId();
    }
    public String getEmpresaNombre(int pos){
        return mDataset[pos].getNombre();
    }
}
