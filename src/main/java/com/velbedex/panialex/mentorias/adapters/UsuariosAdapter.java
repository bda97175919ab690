/*
 * Shows a list of users, each row with full name, role text and a circular profile picture loaded
 * by Picasso, and opens that user's profile when a row is tapped. The dataset and fragment manager
 * sit in static fields, so the latest constructor call or update() sets them for every adapter and
 * holder at once. Binding reads the array by position, and the click handler reads it again by
 * adapter position to pass the user id to a UserProfileFragment.
 */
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
import com.velbedex.panialex.mentorias.models.Usuario;
import com.squareup.picasso.Picasso;

public class UsuariosAdapter extends RecyclerView.Adapter<UsuariosAdapter.ViewHolder> {

    static FragmentManager fm;
    /**
     * Static array read by binding, by getItemCount and by every holder's click listener; a null
     * slot is skipped by both binding and clicks.
     */
    public static Usuario[] mDataset;

    public Context contextRV;

    /**
     * Looks up the row views once; the click listener is attached only when the name, role and
     * picture views are all found, otherwise a Snackbar names the missing view and the row stays
     * unclickable.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_user;
        public TextView txt_rol;
        public ImageView img_user;
        public Context contextVH;
        View linea;

        public ViewHolder(View v, final Context veContext){
            super(v);
            txt_user = (TextView) v.findViewById(R.id.txtUser);
            txt_rol = (TextView) v.findViewById(R.id.txtNavViewRol);
            img_user = (ImageView) v.findViewById(R.id.imgUser);
            contextVH = veContext;
            linea = v.findViewById(R.id.linea);

            if(txt_user == null){
                Snackbar.make(MainBackActivity.parentView, "txt_usar is null", Snackbar.LENGTH_LONG).show();
            }else if(txt_rol == null){
                Snackbar.make(MainBackActivity.parentView, "txt_rol is null", Snackbar.LENGTH_LONG).show();
            }else if(img_user == null) {
                Snackbar.make(MainBackActivity.parentView, "img_user is null", Snackbar.LENGTH_LONG).show();
            }else {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A non-empty GlobalVariables.working blocks navigation and shows that
                        // text instead.
                        if(!GlobalVariables.working.equals("")) {
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        } else {
                            // getAdapterPosition returns NO_POSITION while the row is being
                            // removed or re-laid out, which the next check guards before indexing.
                            int pos = getAdapterPosition();

                            if (pos != RecyclerView.NO_POSITION && mDataset[pos] != null) {
                                UserProfileFragment profileFragment = new UserProfileFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("user_id", mDataset[pos].getId());
                                profileFragment.setArguments(bundle);
                                // The transaction is not added to the back stack.
                                fm.beginTransaction()
                                        .replace(R.id.main_container, profileFragment)
                                        .commit();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Overwrites the static dataset and fragment manager, affecting any other live instance too;
     * the context is kept per instance.
     */
    public UsuariosAdapter(Usuario[] myDataset, Context veContext, FragmentManager ve_fm) {
        mDataset = myDataset;
        contextRV = veContext;
        fm = ve_fm;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mensajes_to_list, parent, false);
        ViewHolder vh = new ViewHolder(v, contextRV);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // First size guess from the picture view's current height; before layout that height is 0.
        int px = GlobalVariables.dpToPx(holder.img_user.getHeight(), contextRV);

        if(mDataset[position] == null){
            Snackbar.make(MainBackActivity.parentView, "mDataset is null", Snackbar.LENGTH_LONG).show();
        }else {

            if(holder.linea != null) {
                // Hidden only on the last row and set visible otherwise, because recycled holders
                // may still carry GONE from an earlier last row.
                if (position + 1 == getItemCount()) {
                    holder.linea.setVisibility(View.GONE);
                } else {
                    holder.linea.setVisibility(View.VISIBLE);
                }
            }

            holder.txt_user.setText(mDataset[position].getNombre() + " " + mDataset[position].getApellido());
            holder.txt_rol.setText(GlobalVariables.getRolDes(mDataset[position]));

            try {
                //Load image
                if(px < 1)
                    px = GlobalVariables.dpToPx(holder.img_user.getHeight(), contextRV);

                // If the second try still gives under 1, the screen width is used instead,
                // converted the same way.
                if(px < 1){
                    Point displaySize = new Point();
                    ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);

                    px = GlobalVariables.dpToPx(displaySize.x, holder.contextVH);
                }


                // Loads from the company path plus /storage plus the user's img_perfil path;
                // onlyScaleDown shrinks only larger images to px by px, centerCrop fills that
                // square, and the grey profile drawable shows while loading and on error.
                Picasso.with(contextRV)
                        .load(GlobalVariables.empresa.getPath() + "/storage" + mDataset[position].getImg_perfil())
                        .resize(px, px)
                        .onlyScaleDown()
                        .centerCrop()
                        .error(R.drawable.perfil_griz)
                        .placeholder(R.drawable.perfil_griz)
                        .transform(new CircleTransform())
                        .into(holder.img_user);

            } catch (Exception e) {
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

    /**
     * Only swaps the static array; it does not notify the RecyclerView, so the caller must still
     * call a notify method for rows to change.
     */
    public static void update(Usuario[] updatedUsuarios) {
        mDataset = updatedUsuarios;
    }
}
