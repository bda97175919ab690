package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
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

import com.velbedex.panialex.mentorias.ForoTemasFragment;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.models.ForoCategoria;
import com.squareup.picasso.Picasso;

/**
 * Lists forum categories, each with a title and an optionally tinted image. Tapping one opens
 * ForoTemasFragment for that category, added to the back stack.
 */
public class ForoCategoriasListAdapter extends RecyclerView.Adapter<ForoCategoriasListAdapter.ViewHolder> {
    public static ForoCategoria[] mDataset;
    public Context contextRV;

    // Provide a suitable constructor (depends on the kind of dataset)
    public ForoCategoriasListAdapter(ForoCategoria[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }
    // Create new views (invoked by the layout manager)
    @Override
    public ForoCategoriasListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_foro_categoria2, parent, false);
        ViewHolder vh = new ViewHolder(v, contextRV);//No sirve de nada editar las dimensiones de "v", mejor donde se le asignan los elementos hijos bajo onBindViewHolder
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.txt_cat_des.setText(mDataset[position].getTitulo());

        // The image is loaded and tinted only when img_categoria is non-empty. Rows without one show
        // the layout's image, untinted, whatever the holder last showed.
        holder.img_cat.clearColorFilter();
        if(mDataset[position].getImg_categoria() != null && !mDataset[position].getImg_categoria().isEmpty()){
            String strImgTemp = GlobalVariables.empresa.getPath()+"/storage"+mDataset[position].getImg_categoria();
            Log.i("Cat img", strImgTemp);

            // px is stored in the holder and computed once, from the image height, or from the
            // screen width when the height is still 0. It then stays for the holder's lifetime.
            if(holder.px < 1) holder.px = GlobalVariables.dpToPx(holder.img_cat.getHeight(), holder.contextVH);
            if(holder.px < 1){
                Point displaySize = new Point();
                ((WindowManager) holder.contextVH.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
                holder.px = GlobalVariables.dpToPx(displaySize.x, holder.contextVH);
            }
            Picasso.with(contextRV).load(strImgTemp).resize(holder.px, holder.px).onlyScaleDown().centerCrop().error(R.drawable.ph).placeholder(R.drawable.ph).into(holder.img_cat);

            if(mDataset[position].getColor_normal() != null && !mDataset[position].getColor_normal().isEmpty()){
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // and nothing here catches it.
                holder.img_cat.setColorFilter(Color.parseColor(mDataset[position].getColor_normal()));
            }
        }else{
            Picasso.with(contextRV).cancelRequest(holder.img_cat);
            holder.img_cat.setImageResource(R.drawable.ph);
        }
    }

    /**
     * The pressed state must be added first. StateListDrawable uses the first matching entry, and
     * the empty state set matches every state.
     */
    private StateListDrawable selectorBackgroundColor(Context context, int normal, int pressed) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        states.addState(new int[]{}, new ColorDrawable(normal));
        return states;
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    // Provide a reference to the views for each data item
    //Complex data items may need more than one view per item, and you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img_cat;
        public TextView txt_cat_des;
        public int px;
        public Context contextVH;

        public ViewHolder(View v, Context veContext) {
            super(v);
            img_cat = (ImageView) v.findViewById(R.id.imgForoCat);
            txt_cat_des = (TextView) v.findViewById(R.id.txtForoCat);
            contextVH = veContext;

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    } else {
                        int pos = getAdapterPosition();
                        if(pos != RecyclerView.NO_POSITION){
                            // The clicked color tints this row's image before navigating away.
                            if(mDataset[pos].getColor_clicked() != null && !mDataset[pos].getColor_clicked().isEmpty()) {
                                img_cat.setColorFilter(Color.parseColor(mDataset[pos].getColor_clicked()));
                            }

                            //Creo el objeto del formulario al hacer el commit, y le paso los parametros de este item
                            ForoTemasFragment newFragment = new ForoTemasFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("id_foro_cat", mDataset[pos].getId());
                            bundle.putString("categoria", mDataset[pos].getTitulo());
                            bundle.putInt("nroResp", mDataset[pos].getTotal());
                            bundle.putString("color", mDataset[pos].getColor_normal());
                            newFragment.setArguments(bundle);
                            // contextVH must be a MainBackActivity. addToBackStack lets Back
                            // return to the category list.
                            FragmentManager fm = ((MainBackActivity) contextVH).getSupportFragmentManager();
                            fm.beginTransaction().replace(R.id.main_container, newFragment).addToBackStack(null).commit();
                        }
                    }
                }
            });
        }
    }

}
