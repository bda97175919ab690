/*
 * Shows a forum thread in a RecyclerView where the row at position 0 is the topic header (title,
 * text, author, reply count, vote counts) and every later row is a reply. Tapping an author starts
 * MainBackActivity with that user's id and "UserProfileFragment" as the target. Tapping a vote
 * icon on an unvoted row, while no request is running and the user is not a guest, stores that
 * row's icons and count text in static fields, sets the working state and sends the vote through a
 * view model that calls back into this adapter. The callback raises the count in the shared array,
 * marks the row voted through SetForoDetalleVotado, tints the stored icons and clears the working
 * state.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.velbedex.panialex.mentorias.models.ForoDetalle;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.VotarForoDetViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarForoViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarNegaCallbackViewModel;
import com.velbedex.panialex.mentorias.view.models.VotarPosCallbackViewModel;
import com.squareup.picasso.Picasso;

/**
 * One instance receives both the positive and negative vote callbacks, and their vs_pos argument
 * indexes mDataset directly.
 */
public class ForoDetalleListAdapter extends RecyclerView.Adapter<ForoDetalleListAdapter.ViewHolder>
    implements VotarPosCallbackViewModel, VotarNegaCallbackViewModel{
        /**
         * Static, so every instance shares one array and each constructor call replaces it; index
         * 0 is always the topic header and later indexes are replies.
         */
        public static ForoDetalle[]  mDataset;
        public Context contextRV;
        /**
         * Avatar side length in pixels, computed on the first bind that finds it below 1 and then
         * kept for every later bind and adapter instance, since it is static.
         */
        static int px;
        /**
         * These four fields hold the views of the row whose vote was last sent; the click handlers
         * set them just before the request and the callbacks read them.
         */
        static TextView txtVPos;
        static TextView txtVNega;
        static ImageView tempImgViewPos;
        static ImageView tempImgViewNega;
        @Override
        public void CallbackVotarPosLoaded(Object vs_data, String vs_Cabecera_Detalle, int vs_pos){
            if(vs_data != null){
                ResponseOk data_Ok = (ResponseOk)vs_data;
                if(data_Ok.getMsg().equals("ok")){
                    Log.d("Debug","Votado nega ok");
                    mDataset[vs_pos].setV_positivo(mDataset[vs_pos].getV_positivo() + 1);
                    SetForoDetalleVotado(vs_Cabecera_Detalle,vs_pos,"P");
                    GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
                    // txtVPos is whichever count view was captured at tap time, the header's or a
                    // reply's, so the right row's text changes.
                    txtVPos.setText(String.valueOf(mDataset[vs_pos].getV_positivo()));
                }else{
                    Log.d("Debug",data_Ok.getMsg());
                }
            }else{
                Snackbar.make(MainBackActivity.parentView,"Error, votado vacio",Snackbar.LENGTH_SHORT).show();
            }
            // Runs on every path, failure included, so the working state is cleared and later vote
            // taps are accepted again.
            GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
        }
        @Override
        public void CallbackVotarNegaLoaded(Object vs_data, String vs_Cabecera_Detalle, int vs_pos){
            if(vs_data!= null){
                ResponseOk data_Ok = (ResponseOk)vs_data;
                if(data_Ok.getMsg().equals("ok")){
                    Log.d("Debug","Votado nega ok");
                    mDataset[vs_pos].setV_negativo(mDataset[vs_pos].getV_negativo() + 1);
                    SetForoDetalleVotado(vs_Cabecera_Detalle,vs_pos,"N");
                    GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
                    txtVNega.setText(String.valueOf(mDataset[vs_pos].getV_negativo()));
                }else{
                    Log.d("Debug",data_Ok.getMsg());
                }
            }else{
                Snackbar.make(MainBackActivity.parentView,"Error, votado vacio",Snackbar.LENGTH_SHORT).show();
            }
            GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
        }
        /**
         * Marks the row as voted, with its vote type, so later taps are ignored and a later bind
         * greys the other icon, and tints the captured icons to match the vote.
         * vs_Cabecera_Detalle is not read here.
         */
        void SetForoDetalleVotado(String vs_Cabecera_Detalle, int vs_pos, String ve_tipo_voto){// ("C",0,"P") ó ("D",4,"N")
            mDataset[vs_pos].setVotado(1);
            mDataset[vs_pos].setTipo_voto(ve_tipo_voto);
            // Trace: with "P" the positive icon turns dark green and the negative one grey; with
            // "N" the positive icon turns grey and the negative one dark green.
            if(ve_tipo_voto!= null & tempImgViewPos!=null){
                if(ve_tipo_voto.equals("N")){
                    tempImgViewPos.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreySeparator));
                }else{
                    tempImgViewPos.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreenDark));
                }
            }
            if(ve_tipo_voto!= null & tempImgViewNega!=null){
                if(ve_tipo_voto.equals("P")){
                    tempImgViewNega.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreySeparator));
                }else{
                    tempImgViewNega.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreenDark));
                }
            }
        }
        // Provide a reference to the views for each data item
        public static class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Every row inflates the same layout, which holds both the header views (cabecera and
             * the ...title fields) and the reply views (detalle and the rest); binding shows one
             * group and hides the other.
             */
            public TextView txt_respuesta;
            public TextView txt_fecha;
            public TextView txt_v_pos;
            public TextView txt_v_nega;
            public TextView txt_user;
            TextView txt_rol;
            public ConstraintLayout cabecera;
            public ConstraintLayout detalle;
            public TextView txt_title;
            public TextView txt_texto_title;
            public TextView txt_fecha_title;
            public TextView txt_user_title;
            TextView txtTitleRol;
            public TextView txt_v_pos_title;
            public TextView txt_v_nega_title;
            public ImageView img_v_pos;
            public ImageView img_v_nega;
            public ImageView img_v_pos_det;
            public ImageView img_v_nega_det;
            ImageView img_user;
            ImageView img_cab;
            ConstraintLayout cl_userTitle;
            ConstraintLayout cl_user;
            public Context contextVH;
            TextView txtNroRespuestas;
            View linea;

            /**
             * Views are looked up once per holder so binding does not search the tree again; a
             * view absent from the layout yields null, which the bind checks for linea.
             */
            public ViewHolder(View v,Context veContext) {
                super(v);
                txt_respuesta = (TextView) v.findViewById(R.id.txt_respuesta);
                txt_fecha = (TextView) v.findViewById(R.id.txtfecha);
                txt_v_pos = (TextView) v.findViewById(R.id.txtVPosDet);
                txt_v_nega = (TextView) v.findViewById(R.id.txtVNegaDet);
                txt_user = (TextView) v.findViewById(R.id.txtUser);
                txt_rol = (TextView) v.findViewById(R.id.txtNavViewRol);
                cabecera = (ConstraintLayout) v.findViewById(R.id.cabecera);
                detalle = (ConstraintLayout) v.findViewById(R.id.detalle);
                txt_title = (TextView) v.findViewById(R.id.txtTitle);
                txt_texto_title = (TextView) v.findViewById(R.id.txtDetalleTitle);
                txt_fecha_title = (TextView) v.findViewById(R.id.txtFechaTitle);
                txt_user_title = (TextView) v.findViewById(R.id.txtUserTitle);
                txtTitleRol = (TextView) v.findViewById(R.id.txtTitleRol);
                txt_v_pos_title = (TextView) v.findViewById(R.id.txtVPos);
                txt_v_nega_title = (TextView) v.findViewById(R.id.txtVNega);
                img_v_pos = (ImageView) v.findViewById(R.id.imgVPos);
                img_v_nega = (ImageView) v.findViewById(R.id.imgVNega);
                img_v_pos_det = (ImageView) v.findViewById(R.id.imgVPosDet);
                img_v_nega_det = (ImageView) v.findViewById(R.id.imgVNegaDet);
                img_user = (ImageView) v.findViewById(R.id.imgUser);
                img_cab = (ImageView) v.findViewById(R.id.imgUserCab);
                cl_userTitle = (ConstraintLayout) v.findViewById(R.id.cl_userTitle);
                cl_user = (ConstraintLayout) v.findViewById(R.id.cl_user);
                contextVH = veContext;
                txtNroRespuestas = (TextView) v.findViewById(R.id.txtNroRespuestas);
                linea = v.findViewById(R.id.linea);
            }
        }

    /**
     * Replaces the shared static array for all instances; the array is stored as given, so later
     * changes made through mDataset act on the caller's array too.
     */
    public ForoDetalleListAdapter(ForoDetalle[] myDataset,Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }
    @Override
    public ForoDetalleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_foro_detalle, parent, false);

        // The holder gets the adapter's context rather than the parent's; the display lookups in
        // onBindViewHolder use it.
        ForoDetalleListAdapter.ViewHolder vh = new ForoDetalleListAdapter.ViewHolder(v,contextRV);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ForoDetalleListAdapter.ViewHolder holder, final int position){
        // The separator under a row is hidden only on the last row, e.g. with 5 items position 4
        // hides it; VISIBLE is set explicitly because a recycled holder may have been the last row
        // before.
        if(holder.linea!= null){
            if(position+1 == getItemCount()){
                holder.linea.setVisibility(View.GONE);
            }else{
                holder.linea.setVisibility(View.VISIBLE);
            }
        }
        // First tries the avatar view's height; a view that has not been measured yet reports 0,
        // which can leave px below 1.
        if(px < 1){
            px = GlobalVariables.dpToPx(holder.img_user.getHeight(),contextRV);
        }
        // Second attempt derives px from the screen width in pixels.
        if(px < 1){
            Display display = ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);
            px = GlobalVariables.dpToPx(displaySize.x, holder.contextVH);
        }
        // Last attempt repeats the display lookup inside a try, falling back to 200 pixels if it
        // throws.
        if(px < 1) {
            try {
                Display display = ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point displaySize = new Point();
                display.getSize(displaySize);
                px = GlobalVariables.dpToPx(displaySize.x, holder.contextVH);
            }catch(Exception e){
                px = 200;
            }
        }
        // Position 0 binds the topic header and hides the reply layout.
        if(position == 0){
            holder.cabecera.setVisibility(View.VISIBLE);
            holder.detalle.setVisibility(View.GONE);
            holder.txt_title.setText(mDataset[position].getTitulo());
            holder.txt_fecha_title.setText(mDataset[position].getFecha());
            holder.txt_user_title.setText(mDataset[position].getUser_name());
            holder.txt_texto_title.setText(mDataset[position].getTexto());
            holder.txt_v_pos_title.setText(String.valueOf(mDataset[position].getV_positivo()));
            holder.txt_v_nega_title.setText(String.valueOf(mDataset[position].getV_negativo()));
            holder.txtNroRespuestas.setText(String.valueOf(mDataset[position].getRespuestas()));
            // The image URL joins the empresa path, "/storage" and the user's image path; the
            // picture is only ever shrunk, cropped to a px by px square, cut to a circle, and the
            // grey profile drawable shows while loading and on error.
            Picasso.with(contextRV)
                    .load(GlobalVariables.empresa.getPath() + "/storage" + mDataset[position].getUser_detalle_img())
                    .resize(px, px).onlyScaleDown().centerCrop()
                    .error(R.drawable.perfil_griz).placeholder(R.drawable.perfil_griz)
                    .transform(new CircleTransform())
                    .into(holder.img_cab);

            // The listener uses the position captured at bind time; for the header that is always
            // 0.
            holder.cl_userTitle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("user foro 0 ",mDataset[position].getUser_name() +", "+ mDataset[position].getUser_id());
                    Intent intent = new Intent(contextRV, MainBackActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("user_id", mDataset[position].getUser_id());
                    extras.putString("to", "UserProfileFragment");
                    intent.putExtras(extras);
                    contextRV.startActivity(intent);
                }
            });

            // Vote listeners are attached only while the topic is unvoted; the click handlers
            // check getVotado again, so a vote recorded after binding blocks another one.
            if(mDataset[position].getVotado() == 0) {

                holder.img_v_pos.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A non-empty working message means a request is still running; it is
                        // shown to the user instead of sending a second vote.
                        if(!GlobalVariables.working.equals("")){
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();//YA SE ESTA CONECTANDO AL SERVIDOR
                        }else{
                            if ((GlobalVariables.working=="") &&
                                    (mDataset[position].getVotado() == 0) &&
                                    !GlobalVariables.isInvitado(contextRV)) {
                                // Captured before the request because the callback reads these
                                // fields to update the tapped row's views.
                                tempImgViewPos = holder.img_v_pos;
                                tempImgViewNega = holder.img_v_nega;
                                txtVPos = holder.txt_v_pos_title;
                                GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                                // A topic vote sends the forum id with "C" and position 0, so the
                                // callback updates mDataset[0].
                                VotarForoViewModel.fetchPos(contextRV, ForoDetalleListAdapter.this, GlobalVariables.usuario.getId(), mDataset[position].getForo_id(), "C", 0);
                            }
                        }
                    }
                });
                holder.img_v_nega.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(!GlobalVariables.working.equals("")){
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();//YA SE ESTA CONECTANDO AL SERVIDOR
                        }else{
                            if ((GlobalVariables.working=="") &&
                                    (mDataset[position].getVotado() == 0) &&
                                    !GlobalVariables.isInvitado(contextRV)) {
                                tempImgViewPos = holder.img_v_pos;
                                tempImgViewNega = holder.img_v_nega;
                                txtVNega = holder.txt_v_nega_title;
                                GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                                // Same as the positive topic vote, but captures the negative count
                                // view and calls fetchNega.
                                VotarForoViewModel.fetchNega(contextRV, ForoDetalleListAdapter.this, GlobalVariables.usuario.getId(), mDataset[position].getForo_id(), "C", 0);
                            }
                        }
                    }
                });
            }else{
                // Already voted: only the icon of the opposite vote is greyed, and the chosen one
                // keeps its own color.
                if(mDataset[position].getTipo_voto() != null){
                    if(mDataset[position].getTipo_voto().equals("N")){
                        holder.img_v_pos.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreySeparator));
                    }
                    if(mDataset[position].getTipo_voto().equals("P")){
                        holder.img_v_nega.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreySeparator));
                    }
                }
            }
        }else{
            // Every position after 0 binds a reply and hides the header layout.
            holder.cabecera.setVisibility(View.GONE);
            holder.detalle.setVisibility(View.VISIBLE);
            holder.txt_respuesta.setText(mDataset[position].getTexto());
            holder.txt_fecha.setText(mDataset[position].getFecha());
            holder.txt_v_pos.setText(String.valueOf(mDataset[position].getV_positivo()));
            holder.txt_v_nega.setText(String.valueOf(mDataset[position].getV_negativo()));
            holder.txt_user.setText(mDataset[position].getUser_name());
            Picasso.with(contextRV)
                    .load(GlobalVariables.empresa.getPath() + "/storage" + mDataset[position].getUser_detalle_img())
                    .resize(px, px).onlyScaleDown().centerCrop()
                    .error(R.drawable.perfil_griz).placeholder(R.drawable.perfil_griz)
                    .transform(new CircleTransform())
                    .into(holder.img_user);
            // Opens the reply author's profile with the same extras as the header's author tap.
            holder.cl_user.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("user foro",mDataset[position].getUser_name());
                    Intent intent = new Intent(contextRV, MainBackActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("user_id", mDataset[position].getUser_id());
                    extras.putString("to","UserProfileFragment");
                    intent.putExtras(extras);
                    contextRV.startActivity(intent);
                }
            });
            // A recycled holder may still show another row's vote tint.
            holder.img_v_pos_det.clearColorFilter();
            holder.img_v_nega_det.clearColorFilter();
            // Reply icons get vote listeners only while that reply is unvoted.
            if(mDataset[position].getVotado() == 0) {
                holder.img_v_pos_det.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(!GlobalVariables.working.equals("")){
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();//YA SE ESTA CONECTANDO AL SERVIDOR
                        }else {
                            if ((GlobalVariables.working == "") &&
                                    (mDataset[position].getVotado() == 0) &&
                                    !GlobalVariables.isInvitado(contextRV)) {
                                tempImgViewPos = holder.img_v_pos_det;
                                tempImgViewNega = holder.img_v_nega_det;
                                txtVPos = holder.txt_v_pos;
                                GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                                // A reply vote sends the reply's own id with "D" and the bound
                                // position, which the callback uses as the mDataset index.
                                VotarForoDetViewModel.fetchPos(contextRV, ForoDetalleListAdapter.this, GlobalVariables.usuario.getId(), mDataset[position].getId(), "D", position);
                            }
                        }
                    }
                });
                holder.img_v_nega_det.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(!GlobalVariables.working.equals("")){
                            Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();//YA SE ESTA CONECTANDO AL SERVIDOR
                        }else {
                            if ((GlobalVariables.working == "") &&
                                    (mDataset[position].getVotado() == 0) &&
                                    !GlobalVariables.isInvitado(contextRV)) {
                                tempImgViewPos = holder.img_v_pos_det;
                                tempImgViewNega = holder.img_v_nega_det;
                                txtVNega = holder.txt_v_nega;
                                GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                                // Same as the positive reply vote, but captures the negative count
                                // view and calls fetchNega.
                                VotarForoDetViewModel.fetchNega(contextRV, ForoDetalleListAdapter.this, GlobalVariables.usuario.getId(), mDataset[position].getId(), "D", position);
                            }
                        }
                    }
                });
            }else{
                // A recycled holder's listeners would vote for the row it showed before.
                holder.img_v_pos_det.setOnClickListener(null);
                holder.img_v_nega_det.setOnClickListener(null);
                // Greys the icon of the vote not chosen; the tints were cleared above, so nothing
                // is left over from a recycled row.
                if(mDataset[position].getTipo_voto().equals("N")){
                    holder.img_v_pos_det.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreySeparator));
                }
                if(mDataset[position].getTipo_voto().equals("P")){
                    holder.img_v_nega_det.setColorFilter(ContextCompat.getColor(contextRV, R.color.colorGreySeparator));
                }
            }
        }
    }
            @Override
            public int getItemCount() {
                // Counts the header row too, so a thread with 4 replies reports 5 items.
                return mDataset.length;
            }
}
