/*
 * Shows PortadasMain entries in a RecyclerView, where each row is either a category heading or an
 * item with a title, a detail and a Picasso-loaded image. getItemViewType marks entries whose item
 * type is "T" as type 2 and all others as type 1, and onBindViewHolder uses that type to show one
 * of two sections of the same inflated layout. The array sits in a static field, so the static
 * ViewHolder's click listener reads it by adapter position, and each new adapter replaces it for
 * every holder. A click opens MainBackActivity with a Bundle naming the fragment to show, unless
 * GlobalVariables.working holds a message, which is shown in a Snackbar instead.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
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
import com.velbedex.panialex.mentorias.models.PortadasMain;
import com.squareup.picasso.Picasso;

public class PortadaListPortadasAdapter extends RecyclerView.Adapter<PortadaListPortadasAdapter.ViewHolder> {
    /**
     * Static: each constructor call overwrites it for every instance, and the holders' click
     * listener reads it without an adapter reference.
     */
    public static PortadasMain[] mDataset;
    public Context contextRV;

    @Override
    public int getItemViewType(int position) {
        int viewtype = 1;
        // Calling equals on the literal means a null item type gives type 1 instead of throwing.
        if ("T".equals(mDataset[position].get_item_type())) viewtype = 2;
        return viewtype;
    }

    public PortadaListPortadasAdapter(PortadasMain[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    /**
     * Every view type inflates item_portada; the row kind is chosen later by toggling visibility
     * of its two sections.
     */
    @Override
    public PortadaListPortadasAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_portada, parent, false);
        ViewHolder vh = new ViewHolder(v,contextRV);
        return vh;
    }

    @Override
    public void onBindViewHolder(PortadaListPortadasAdapter.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case 2:
                // Both sections are set explicitly because the inflated layout contains both.
                holder.cl_item.setVisibility(View.GONE);
                holder.cl_title.setVisibility(View.VISIBLE);
                holder.txt_cat.setText(mDataset[position].get_Des_categoria());
                break;
            default:
                holder.cl_item.setVisibility(View.VISIBLE);
                holder.cl_title.setVisibility(View.GONE);

                // The preview's height, run through dpToPx, becomes the square target size for
                // Picasso's resize below.
                int setwh = GlobalVariables.dpToPx(holder.img_preview.getHeight(),contextRV);
                // view not measured yet: fall back to the display width
                if(setwh<1){
                    // Stays 200 if the display lookup throws, since the exception is swallowed.
                    setwh = 200;
                    try {
                        Point size = new Point();
                        Display display = ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        display.getSize(size);
                        setwh = GlobalVariables.dpToPx(size.x,holder.contextVH);
                    } catch (Exception e) {
                    }
                }
                holder.mTextView.setText(mDataset[position].get_titulo());
                holder.txt_detalle.setText(mDataset[position].get_detalle());
                // A null or empty image path takes the else branch.
                if (mDataset[position].get_img()!=null && !mDataset[position].get_img().isEmpty()){
                    // The URL is the empresa path plus "/storage" plus the stored path, so a
                    // stored "/img/a.jpg" becomes "<path>/storage/img/a.jpg"; onlyScaleDown leaves
                    // smaller images unenlarged, centerCrop fills the setwh-by-setwh square, and
                    // the same drawable serves as placeholder and error image.
                    Picasso.with(contextRV)
                            .load(GlobalVariables.empresa.getPath()+"/storage"+mDataset[position].get_img())
                            .resize(setwh,setwh)
                            .onlyScaleDown()
                            .centerCrop()
                            .error(R.drawable.pc_noticias_small)
                            .placeholder(R.drawable.pc_noticias_small)
                            .into(holder.img_preview);
                }else{
                    // No image: the layout's one, not a recycled row's
                    Picasso.with(contextRV).cancelRequest(holder.img_preview);
                    // Set after the cancel so a load still running for an earlier row in this
                    // recycled view cannot overwrite it.
                    holder.img_preview.setImageResource(R.drawable.pc_noticias_small);
                }
                break;
        }

    }

    @Override
    public int getItemCount() {
        // Requires a non-null array; a null one throws here.
        return mDataset.length;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public TextView txt_detalle;
        public ImageView img_preview;
        public Context contextVH;
        public TextView txt_cat;
        public ConstraintLayout cl_item;
        public ConstraintLayout cl_title;
        public ConstraintLayout item_bg;

        public ViewHolder(View v, Context veContext) {
            super(v);
            mTextView = v.findViewById(R.id.txt_titulo);
            txt_detalle = v.findViewById(R.id.txt_detalle);
            img_preview = v.findViewById(R.id.img_preview);
            contextVH = veContext;
            txt_cat = v.findViewById(R.id.txt_cat);
            cl_item = v.findViewById(R.id.item_item);
            cl_title = v.findViewById(R.id.item_title);
            item_bg = v.findViewById(R.id.item_bg);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any non-empty working message blocks navigation and is shown on
                    // MainBackActivity.parentView.
                    if (!GlobalVariables.working.equals("")){
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    }else {
                        // NO_POSITION is returned while the adapter is being updated, so such
                        // clicks are ignored.
                        int position = ViewHolder.this.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            PortadasMain mo = mDataset[position];
                            Log.d("Debug","des_cat = "+mo.get_Des_categoria()+", id_cat = "+String.valueOf(mo.get_id_categoria()));


                            Intent intent= new Intent(contextVH,MainBackActivity.class);
                            Bundle bundle = new Bundle();

                            // An id_noticia of 0 opens the category list with its id and name; any
                            // other id opens that single news item, passing its position and "M"
                            // as origin.
                            if (mo.get_id_noticia()==0) {
                                bundle.putString("to", "NoticiasFragment");
                                bundle.putInt("id_cat", mo.get_id_categoria());
                                bundle.putString("des_cat", mo.get_Des_categoria());
                            }else{
                                bundle.putString("to", "NoticiaFragment");
                                bundle.putString("from", "M");
                                bundle.putInt("pos", position);
                                bundle.putInt("noti_id", mo.get_id_noticia());
                            }
                            intent.putExtras(bundle);
                            // The activity is started from the Context given to the constructor,
                            // not the clicked view's.
                            contextVH.startActivity(intent);
                        }
                    }
                }
            });
        }
    }
}
