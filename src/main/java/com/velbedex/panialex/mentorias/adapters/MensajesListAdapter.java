/*
 * Binds an array of message summaries to a RecyclerView list. Each row shows the other
 * participant's name and picture, the message title and a new/read bubble. Tapping the row opens
 * MensajeFragment in the activity's main container, tapping the picture starts MainBackActivity on
 * that participant's profile, and the row menu deletes the message and then reloads
 * MensajesFragment. The data array, the context and the computed image size are static, so every
 * adapter instance reads and writes the same state, and update or empty swap the array for all of
 * them. All taps are refused with a Snackbar while GlobalVariables.working holds non-empty text.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.MensajeFragment;
import com.velbedex.panialex.mentorias.MensajesFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.velbedex.panialex.mentorias.models.Mensaje;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.MensajesViewModel;
import com.squareup.picasso.Picasso;

public class MensajesListAdapter extends RecyclerView.Adapter<MensajesListAdapter.ViewHolder> {

    /**
     * Static, so update and empty replace what every adapter instance shows; each index is one
     * row, and the bind and click code tolerate a null entry.
     */
    public static Mensaje[] mDataset;
    /**
     * Static context used for drawables, Picasso, popup menus and starting activities; it is
     * passed to every ViewHolder, whose row click casts it to MainBackActivity, so it must be that
     * activity.
     */
    public static Context contextRV;
    /**
     * Square size in pixels for every row picture, 0 until the first bind computes it; being
     * static, it is computed once per process, not once per adapter.
     */
    static int px = 0;

    /**
     * Overwrites the static array and context, so creating a new adapter also changes what any
     * earlier instance binds.
     */
    public MensajesListAdapter(Mensaje[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    @Override
    public MensajesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself; the parent is
        // still passed so the layout's params apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mensaje_list, parent, false);
        ViewHolder vh = new MensajesListAdapter.ViewHolder(v, contextRV);
        return vh;
    }

    @Override
    public void onBindViewHolder(MensajesListAdapter.ViewHolder holder, final int position) {
        // A null entry only shows a Snackbar and leaves the holder as it was, so a recycled holder
        // keeps the text, image and listeners of the row it showed before.
        if(mDataset[position] == null) {
            Snackbar.make(MainBackActivity.parentView, "mDataset is null", Snackbar.LENGTH_LONG).show();
        } else {
            if(holder.linea != null) {
                // The divider is hidden only under the last row. With 3 messages, position 2 gives
                // 2 + 1 == 3 and hides it. The VISIBLE branch is needed because a holder hidden at
                // the end may be reused higher up.
                if((position + 1) == getItemCount()) {
                    holder.linea.setVisibility(View.GONE);
                } else {
                    holder.linea.setVisibility(View.VISIBLE);
                }
            }
            // Shows the other participant: when the signed-in user is the recipient, the sender's
            // name, otherwise the recipient's name.
            if(mDataset[position].getTo_user_id() == GlobalVariables.usuario.getId()) {
                holder.txt_user.setText(mDataset[position].getFrom_user_name());
            } else {
                holder.txt_user.setText(mDataset[position].getTo_user_name());
            }
            holder.txt_mensaje.setText(mDataset[position].getTitulo());
            try {
                String userImgFrom;
                // Same choice for the picture, but tested on the sender id: if the signed-in user
                // sent the message, the recipient's image is used.
                if(GlobalVariables.usuario.getId() == mDataset[position].getFrom_user_id()) {
                    userImgFrom = mDataset[position].getTo_user_img();
                } else {
                    userImgFrom = mDataset[position].getFrom_user_img();
                }
                // Image size is computed once from the screen width and shared by all items
                if(px < 1) {
                    try {
                        Point displaySize = new Point();
                        ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE))
                                .getDefaultDisplay().getSize(displaySize);
                        // The size comes from the screen width passed through dpToPx. Any failure
                        // leaves a fixed 200, so px never stays below 1 and this block does not
                        // run again.
                        px = GlobalVariables.dpToPx(displaySize.x, holder.contextVH);
                    } catch (Exception ex) {
                        px = 200;
                    }
                }
                Log.d("img","MensajesListAdapter " + userImgFrom);
                // The stored path is relative and is appended to the company path after /storage.
                // Both branches load into the same view through Picasso, so a recycled holder's
                // earlier request is replaced and the default picture gets the same crop and
                // transform as a remote one.
                if(userImgFrom != null && !userImgFrom.isEmpty()) {
                    Picasso.with(contextRV)
                            .load(GlobalVariables.empresa.getPath() + "/storage" + userImgFrom)
                                    .resize(px, px)
                                    .onlyScaleDown()
                                    .centerCrop()
                                    .error(R.drawable.perfil_griz)
                                    .placeholder(R.drawable.perfil_griz)
                                    .transform(new CircleTransform())
                                    .into(holder.img_user);
                } else {
                    Picasso.with(contextRV)
                                    .load(R.drawable.perfil_griz)
                                    .resize(px, px)
                                    .onlyScaleDown()
                                    .centerCrop()
                                    .error(R.drawable.perfil_griz)
                                    .placeholder(R.drawable.perfil_griz)
                                    .transform(new CircleTransform())
                                    .into(holder.img_user);
                }
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
                Crashlytics.logException(e);
            }
            // Opens the other participant's profile in a new MainBackActivity. The "to" extra
            // names the fragment to show. The position is read at click time, as the row click
            // does, since rows may have moved or the array been replaced since this bind.
            holder.img_user.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION || mDataset[pos] == null) return;
                    Intent intent = new Intent(contextRV, MainBackActivity.class);
                    Bundle bundle = new Bundle();
                    // Opens the profile of whoever is not the signed-in user: the recipient when
                    // the user sent the message, otherwise the sender.
                    if(GlobalVariables.usuario.getId() == mDataset[pos].getFrom_user_id()){
                        bundle.putInt("user_id", mDataset[pos].getTo_user_id());
                    } else {
                        bundle.putInt("user_id", mDataset[pos].getFrom_user_id());
                    }
                    bundle.putString("to", "UserProfileFragment");
                    intent.putExtras(bundle);
                    contextRV.startActivity(intent);
                }
            });
            // A getNuevo_mensaje of 0 gives a grey outline bubble; any other value gives a filled
            // dark-green one. Both branches set the drawable and the tint because holders are
            // reused.
            if(mDataset[position].getNuevo_mensaje() == 0) {
                holder.imgNewMsg.setImageDrawable(ContextCompat.getDrawable(contextRV,
                        R.drawable.ic_chat_bubble_outline_black_24dp));
                holder.imgNewMsg.setColorFilter(ContextCompat.getColor(contextRV,
                        R.color.colorGreyBackground));
            } else {
                holder.imgNewMsg.setImageDrawable(ContextCompat.getDrawable(contextRV,
                        R.drawable.ic_chat_bubble_black_24dp));
                holder.imgNewMsg.setColorFilter(ContextCompat.getColor(contextRV,
                        R.color.colorGreenDark));
            }
            holder.imgMore.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // While some work is flagged in GlobalVariables.working, its text is shown and
                    // no menu opens.
                    if(!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working,
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        // The message the row shows when its menu opens, read now: rows may have
                        // moved or the array been replaced since this bind.
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION || mDataset[pos] == null) return;
                        // Captured as final so the menu and delete callbacks, which run later, use
                        // the id of the message that was tapped rather than a later position.
                        final int mensajeId = mDataset[pos].getId();
                        PopupMenu mMore = new PopupMenu(contextRV, holder.imgMore);
                        mMore.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {

                                // Only the delete item is handled, and it reports the click as
                                // consumed; any other item returns false.
                                switch(item.getItemId()) {
                                    case R.id.m_eliminar:
                                        // A null or empty error message counts as a finished
                                        // deletion: a Snackbar confirms it and
                                        // MensajesFragment.load refreshes the list. Any error text
                                        // leaves the screen unchanged here.
                                        MensajesViewModel.deleteMsg(contextRV,
                                                new GenericCallback() {
                                                    @Override
                                                    public void CallbackLoaded(Object vs_data,
                                                                               String vsErrorMessage) {
                                                        if (vsErrorMessage == null || vsErrorMessage.isEmpty()) {
                                                            GlobalVariables.ShowSnackbar("Mensaje borrado");
                                                            MensajesFragment.load();
                                                        }
                                                    }
                                                }, mensajeId);
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });

                        mMore.inflate(R.menu.menu_msg);
                        mMore.show();
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        // Reads the static array, so the count follows update and empty at once. Those static
        // methods have no adapter instance to notify, so callers must refresh the list.
        return mDataset.length;
    }

    public static void update(Mensaje[] updatedMensajes) {
        mDataset = updatedMensajes;
    }

    /**
     * A zero-length array rather than null, so getItemCount returns 0.
     */
    public static void empty(){
        mDataset = new Mensaje[0];
    }

    /**
     * Looks up its views once. The row's click listener is set here, while the picture and menu
     * listeners are set again on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txt_user;
        public TextView txt_mensaje;
        public ImageView img_user;
        public Context contextVH;
        ImageView imgNewMsg;
        View linea;
        ImageView imgMore;
        PopupMenu mMore;

        public ViewHolder(View v, Context veContext) {
            super(v);
            txt_user = (TextView) v.findViewById(R.id.txtUserTitle);
            txt_mensaje = (TextView) v.findViewById(R.id.txtMensajeReu);
            img_user = (ImageView) v.findViewById(R.id.imgUser);
            contextVH = veContext;
            imgNewMsg = (ImageView) v.findViewById(R.id.imgNewMsg);
            linea = v.findViewById(R.id.linea);
            imgMore = (ImageView) v.findViewById(R.id.imgMsgMore);
            // The row click listener is installed only when the name, title and picture views are
            // all found; otherwise a Snackbar names the first missing view and the row does not
            // react to taps. The bubble, menu and divider views are not checked here, and only the
            // divider is tested on bind.
            if (txt_user == null) {
                Snackbar.make(MainBackActivity.parentView, "txt_usar is null", Snackbar.LENGTH_LONG).show();
            } else {
                if (txt_mensaje == null) {
                    Snackbar.make(MainBackActivity.parentView, "txt_mensaje is null", Snackbar.LENGTH_LONG).show();
                } else {
                    if (img_user == null) {
                        Snackbar.make(MainBackActivity.parentView, "img_user is null", Snackbar.LENGTH_LONG).show();
                    } else {
                            // Replaces the main container with MensajeFragment and adds the change
                            // to the back stack, so Back returns to this list.
                            v.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!GlobalVariables.working.equals("")) {
                                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working,
                                                Snackbar.LENGTH_LONG).show();
                                    } else {
                                        if (GlobalVariables.working == "") {
                                            // Read at click time because the row may have moved
                                            // since the holder was created; NO_POSITION or a null
                                            // entry ignores the tap.
                                            int pos = getAdapterPosition();
                                            if (pos != RecyclerView.NO_POSITION && mDataset[pos] != null) {
                                                MensajeFragment newFragment = new MensajeFragment();
                                                FragmentManager fm = ((MainBackActivity) contextVH).getSupportFragmentManager();
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("mensaje_id", mDataset[pos].getId());
                                                // MensajeFragment receives the message id, its index
                                                // in the shared array and the mentoring state of
                                                // that message.
                                                bundle.putInt("mensaje_pos", pos);
                                                bundle.putString("estadoMentoria", mDataset[pos].getEstadoMentoria());
                                                newFragment.setArguments(bundle);
                                                fm
                                                        .beginTransaction()
                                                        .replace(R.id.main_container, newFragment)
                                                        .addToBackStack(null)
                                                        .commit();
                                            }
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
