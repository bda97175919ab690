/*
 * Binds a list of news items to a RecyclerView. Each row shows a title, a detail text and a square
 * preview image, loaded with Picasso or set to a default drawable. Tapping a row while
 * GlobalVariables.working is empty replaces the activity's main container with NoticiaFragment and
 * adds it to the back stack. The list is static and AddMore appends to it in place, so the list
 * object passed in is shared by every instance and grows with each page that is added.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.NoticiaFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.models.Noticia;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NoticiasListAdapter extends RecyclerView.Adapter<NoticiasListAdapter.ViewHolder> {

    /**
     * Static and changed in place by AddMore, so it must be a list that supports add.
     */
    public static List<Noticia> mDataset;
    public Context contextRV;

    public NoticiasListAdapter(List<Noticia> myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    @Override
    public NoticiasListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_portada, parent, false);
        ViewHolder vh = new NoticiasListAdapter.ViewHolder(v, contextRV);
        return vh;
    }

    @Override
    public void onBindViewHolder(NoticiasListAdapter.ViewHolder holder, final int position) {
        // The preview's height is 0 before layout, so new rows usually take the screen-width
        // fallback below.
        int px = GlobalVariables.dpToPx(holder.img_preview.getHeight(), contextRV);
        // Fall back to the screen width when the preview has no height yet
        if (px < 1) {
            Point displaySize = new Point();
            ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getSize(displaySize);
            px = GlobalVariables.dpToPx(displaySize.x, holder.contextVH);
        }
        holder.mTextView.setText(mDataset.get(position).getTitulo());
        holder.txt_detalle.setText(mDataset.get(position).getDetalle());
        if(mDataset.get(position).getImagen() != null && !mDataset.get(position).getImagen().isEmpty()) {
            // resize(px, px) with centerCrop gives a square preview. Rows with a null or empty
            // image start no load and show the layout's image.
            Picasso.with(contextRV)
                    .load(GlobalVariables.empresa.getPath() + "/storage" + mDataset.get(position).getImagen())
                    .resize(px, px)
                    .onlyScaleDown()
                    .centerCrop()
                    .error(R.drawable.pc_noticias_small)
                    .placeholder(R.drawable.pc_noticias_small)
                    .into(holder.img_preview);
        } else {
            // Cancels any load still pending from the row this holder showed before, so that load
            // cannot later replace the default image set next.
            Picasso.with(contextRV).cancelRequest(holder.img_preview);
            holder.img_preview.setImageResource(R.drawable.pc_noticias_small);
        }
        // The title band of the item layout is hidden on every row.
        holder.cl_title.setVisibility(View.GONE);
    }

    /**
     * Appends each item at index size(), the end of the list, keeping their order. The adapter is
     * not notified here, so the caller must report the inserted range. An empty list adds nothing.
     */
    public static void AddMore(List<Noticia> newData) {
        for(Noticia item : newData) {
            mDataset.add(mDataset.size(), item);
        }
    }

    @Override
    public int getItemCount() {
        // Follows the static list, so the count grows as soon as AddMore returns.
        return mDataset.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public TextView txt_detalle;
        public ImageView img_preview;
        public Context contextVH;
        public ConstraintLayout cl_title;

        public ViewHolder(View v, Context veContext) {
            super(v);
            mTextView = (TextView) v.findViewById(R.id.txt_titulo);
            txt_detalle = (TextView) v.findViewById(R.id.txt_detalle);
            img_preview = (ImageView) v.findViewById(R.id.img_preview);
            contextVH = veContext;
            cl_title = (ConstraintLayout) v.findViewById(R.id.item_title);

            // The click handler is set once per holder and reads the position and the item only
            // when tapped.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!GlobalVariables.working.equals("")){
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working,
                                Snackbar.LENGTH_LONG).show();
                    } else {
                        // The position is read at the tap; NO_POSITION ignores it.
                        int pos = getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION) {
                            Noticia noticia = mDataset.get(pos);
                            NoticiaFragment newFragment = new NoticiaFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("from", "N");
                            bundle.putInt("pos", pos);
                            // NoticiaFragment receives an origin tag, the list index and the news
                            // id.
                            bundle.putInt("noti_id", noticia.getId());
                            newFragment.setArguments(bundle);
                            // The cast requires the context passed to the adapter to be a
                            // MainBackActivity.
                            FragmentManager fm = ((MainBackActivity)contextVH).getSupportFragmentManager();
                            fm
                                    .beginTransaction()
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
