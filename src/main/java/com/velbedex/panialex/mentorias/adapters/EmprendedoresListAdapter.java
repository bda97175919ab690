package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.UserProfileFragment;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.velbedex.panialex.mentorias.models.Emprendedor;
import com.squareup.picasso.Picasso;

/**
 * Lists entrepreneurs, each row with full name and a circular profile image. Tapping a row opens
 * UserProfileFragment for that user.
 */
public class EmprendedoresListAdapter extends RecyclerView.Adapter<EmprendedoresListAdapter.ViewHolder> {
    /**
     * The static ViewHolder click handler needs these fields, so they are static and shared. The
     * most recently constructed adapter's array and FragmentManager serve every instance.
     */
    public static Emprendedor[] mDataset;
    public Context contextRV;
    static FragmentManager fm = null;

    // Provide a suitable constructor (depends on the kind of dataset)
    public EmprendedoresListAdapter(Emprendedor[] myDataset, Context veContext, FragmentManager ve_fm) {
        mDataset = myDataset;
        contextRV = veContext;
        fm = ve_fm;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensajes_to_list, parent, false);
        ViewHolder vh = new ViewHolder(v, contextRV);//No sirve de nada editar las dimensiones de "v", mejor donde se le asignan los elementos hijos bajo onBindViewHolder
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {// - get element from your dataset at this position
        // Before the first layout the image height is 0, so px can be below 1. The fallbacks below
        // handle that.
        int px = GlobalVariables.dpToPx(holder.imgPer.getHeight(), contextRV);

        // A null row binds nothing, so the holder keeps whatever it showed before.
        if(mDataset[position] == null){
            Snackbar.make(MainBackActivity.parentView, "mDataset is null", Snackbar.LENGTH_LONG).show();
        }else {
            if(holder.linea != null) {
                // The divider is hidden on the last row only. Recycled holders are set back to
                // VISIBLE.
                if ((position + 1) == getItemCount()) {
                    holder.linea.setVisibility(View.GONE);
                } else {
                    holder.linea.setVisibility(View.VISIBLE);
                }
            }
            try{
                holder.txtNombre.setText(mDataset[position].getNombre() +" "+ mDataset[position].getApellido());

                // Retries the image height. If it is still zero, it falls back to the screen
                // width. onlyScaleDown keeps smaller images at their own size, so a large px only
                // caps the size.
                if(px < 1) px = GlobalVariables.dpToPx(holder.imgPer.getHeight(), contextRV);
                if(px < 1){
                    Point displaySize = new Point();
                    ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
                    px = GlobalVariables.dpToPx(displaySize.x, holder.contextVH);
                }
                // The URL is the company path, then "/storage", then the row's image path. The
                // grey profile drawable serves as both placeholder and error image.
                Picasso.with(contextRV).load(GlobalVariables.empresa.getPath() + "/storage" + mDataset[position].getImg_perfil()).resize(px, px).onlyScaleDown().centerCrop().error(R.drawable.perfil_griz).placeholder(R.drawable.perfil_griz).transform(new CircleTransform()).into(holder.imgPer);
            } catch (Exception e){
                Log.d("Debug", String.valueOf(e.getMessage()));
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }
    // Provide a reference to the views for each data item
    //Complex data items may need more than one view per item, and you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgPer;
        TextView txtNombre;
        View linea;
        Context contextVH;
        public ViewHolder(View v, Context vhContext) {
            super(v);
            imgPer = (ImageView) v.findViewById(R.id.imgUser);
            txtNombre = (TextView) v.findViewById(R.id.txtUser);
            linea = v.findViewById(R.id.linea);
            contextVH = vhContext;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    } else {
                        int pos = getAdapterPosition();
                        // Check if an item was deleted, but the user clicked it before the UI removed it;
                        // a null row (bound with nothing) opens nothing
                        if (pos != RecyclerView.NO_POSITION && mDataset[pos] != null) {
                            //creo el fragment del perfil del usuario al que le di click
                            UserProfileFragment profileFragment = new UserProfileFragment();
                            //Le paso los datos a la otra ventana
                            Bundle bundle = new Bundle();
                            // Only user_id is passed. The replace is not added to the back stack,
                            // so Back does not return to this list.
                            bundle.putInt("user_id", mDataset[pos].getId());//Primero le paso el id del usuario del cual le di click
                            profileFragment.setArguments(bundle);
                            //Inserto la nueva ventana en el contenedor principal
                            fm.beginTransaction().replace(R.id.main_container, profileFragment).commit();
                        }
                    }
                }
            });
        }
    }
}
