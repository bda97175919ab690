/*
 * Binds an array of users to a RecyclerView list of possible message recipients. Each row shows
 * the user's full name, a role text and a round-cropped profile picture. Tapping a row while
 * GlobalVariables.working is empty replaces the activity's main container with
 * MensajeNewPagerFragment for that user. The user array is static, shared by every instance and
 * swapped by update, while the context belongs to each instance and is handed to each ViewHolder.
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
import com.velbedex.panialex.mentorias.MensajeNewPagerFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.squareup.picasso.Picasso;

public class MensajesToListAdapter extends RecyclerView.Adapter<MensajesToListAdapter.ViewHolder> {

    /**
     * Static, so a new adapter or a call to update changes what every instance binds and what
     * every row click reads.
     */
    public static Usuario[] mDataset;
    /**
     * Passed to each ViewHolder, whose click handler casts it to MainBackActivity.
     */
    public Context contextRV;

    public MensajesToListAdapter(Usuario[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    @Override
    public MensajesToListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mensajes_to_list, parent, false);
        ViewHolder vh = new MensajesToListAdapter.ViewHolder(v, contextRV);
        return vh;
    }

    @Override
    public void onBindViewHolder(MensajesToListAdapter.ViewHolder holder, final int position) {
        // The picture size starts from the image view's height, which is 0 while the view has not
        // been laid out yet, as for freshly inflated rows.
        int px = GlobalVariables.dpToPx(holder.img_user.getHeight(), contextRV);
        // A null user only shows a Snackbar and leaves the holder's previous content in place.
        if(mDataset[position] == null) {
            Snackbar.make(MainBackActivity.parentView, "mDataset is null", Snackbar.LENGTH_LONG).show();
        } else {
            if(holder.linea != null) {
                // Hides the divider under the last row only: with 4 users, position 3 gives 3 + 1
                // == 4, which equals getItemCount. Reused holders need VISIBLE set back.
                if((position + 1) == getItemCount()) {
                    holder.linea.setVisibility(View.GONE);
                } else {
                    holder.linea.setVisibility(View.VISIBLE);
                }
            }
            // First name and last name joined by a single space.
            holder.txt_user.setText(mDataset[position].getNombre() + " " + mDataset[position].getApellido());
            holder.txt_rol.setText(GlobalVariables.getRolDes(mDataset[position]));
            try {
                if(px < 1) {
                    px = GlobalVariables.dpToPx(holder.img_user.getHeight(), contextRV);
                }
                // Fall back to the screen width when the image view has no height yet
                if(px < 1) {
                    Point displaySize = new Point();
                    ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getSize(displaySize);
                    // Uses the screen width through dpToPx when the height still gave less than 1.
                    px = GlobalVariables.dpToPx(displaySize.x, holder.contextVH);
                }
                // Loads the user's image from the company path plus /storage plus the stored
                // relative path. Picasso shows the grey profile drawable while loading and on
                // failure.
                Picasso.with(contextRV)
                        .load(GlobalVariables.empresa.getPath()+"/storage"+mDataset[position].getImg_perfil())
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

    public static void update(Usuario[] updatedUsuarios) {
        // Only swaps the static array. A static method has no adapter to notify, so the caller
        // must refresh the list.
        mDataset = updatedUsuarios;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txt_user;
        public TextView txt_rol;
        public ImageView img_user;
        public Context contextVH;
        View linea;

        public ViewHolder(View v, Context veContext) {
            super(v);
            txt_user = (TextView) v.findViewById(R.id.txtUser);
            txt_rol = (TextView) v.findViewById(R.id.txtNavViewRol);
            img_user = (ImageView) v.findViewById(R.id.imgUser);
            contextVH = veContext;
            linea = v.findViewById(R.id.linea);
            // The row click listener is set only when the name, role and picture views all exist;
            // otherwise a Snackbar names the first missing view.
            if (txt_user == null) {
                Snackbar.make(MainBackActivity.parentView, "txt_usar is null", Snackbar.LENGTH_LONG).show();
            } else {
                if (txt_rol == null) {
                    Snackbar.make(MainBackActivity.parentView, "txt_rol is null", Snackbar.LENGTH_LONG).show();
                } else {
                    if (img_user == null) {
                        Snackbar.make(MainBackActivity.parentView, "img_user is null", Snackbar.LENGTH_LONG).show();
                    } else {
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!GlobalVariables.working.equals("")) {
                                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working,
                                                Snackbar.LENGTH_LONG).show();
                                    } else {
                                        // The position is read at click time. NO_POSITION, or a
                                        // null row (bound with nothing), ignores the tap.
                                        int position = getAdapterPosition();
                                        if(position != RecyclerView.NO_POSITION && mDataset[position] != null) {
                                            MensajeNewPagerFragment newFragment = new MensajeNewPagerFragment();
                                            FragmentManager fm = ((MainBackActivity)contextVH).getSupportFragmentManager();
                                            Bundle bundle = new Bundle();
                                            // The pager fragment receives the recipient's id,
                                            // first name and list index.
                                            bundle.putInt("to_user_id", mDataset[position].getId());
                                            bundle.putString("user_name", mDataset[position].getNombre());
                                            bundle.putInt("mensaje_pos", position);
                                            newFragment.setArguments(bundle);
                                            // This transaction is not added to the back stack, so
                                            // Back does not return to this list through the
                                            // fragment manager.
                                            fm
                                                    .beginTransaction()
                                                    .replace(R.id.main_container, newFragment)
                                                    .commit();
                                        }
                                    }
                                }
                            });
                    }
                }
            }
        }
    }
}
