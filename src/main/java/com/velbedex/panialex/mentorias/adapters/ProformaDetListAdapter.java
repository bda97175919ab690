/*
 * Binds an array of ProformaDetalle rows to a RecyclerView using one item layout that contains
 * every kind of section. Position 0 is a header, and each later row shows one section chosen by
 * tipo_campo: free text (I), single choice (R, or A with two options), multiple choice (C) or a
 * file link (F). A chosen option is stored inside its answer string, resp1 to resp5, as an "x_"
 * prefix. The Cheker helpers strip that prefix for display, and the holder's listeners add or
 * remove it as the user edits. The array is static, so every listener writes straight into the
 * array the most recent adapter was given, at getAdapterPosition(). Controls are enabled only
 * while ProformaFragment.proforma_estado is "P" or "C", and while GlobalVariables.working is
 * non-empty, checkbox and info taps show that text in a Snackbar instead of acting.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.ProformaFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.helpers.DownloadTask;
import com.velbedex.panialex.mentorias.models.ProformaDetalle;

public class ProformaDetListAdapter extends RecyclerView.Adapter<ProformaDetListAdapter.ViewHolder> {

    /**
     * When true, each bind writes the row position into txtPos. When false at holder construction,
     * the holder hides its debug strip. A change affects the hiding only for holders created
     * afterwards.
     */
    public static boolean vDebug = true;
    /**
     * Scratch result of the last RgbCheker call: true when the answer carried the "x_" mark. It is
     * shared by all instances, so bind must read it right after each RgbCheker call, before the
     * next call overwrites it.
     */
    public static boolean tempCheck;

    /**
     * Static, so constructing an adapter replaces the array for every adapter and every holder
     * listener. Listeners index it with getAdapterPosition(), so adapter positions must match this
     * array's indices. It must be non-null, because getItemCount reads its length.
     */
    public static ProformaDetalle[] mDataset;
    public Context contextRV; // viene de donde se llama el adapter. se envia al VH para de ahi hacer las llamadas.

    /**
     * Stores the array in the static field rather than per instance. The context is handed to
     * every holder created later and is used for its download click.
     */
    public ProformaDetListAdapter(ProformaDetalle[] myDataset, Context veContext) {
        mDataset = myDataset;
        contextRV = veContext;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_proforma_detalle, parent, false);

        // The holder receives the adapter's context once, at creation, and keeps it across all
        // later rebinds to other positions.
        ViewHolder vh = new ViewHolder(v, contextRV);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        Log.i("pos", "bind " + String.valueOf(position) + " - Tipo_campo " + mDataset[position].getTipo_campo());

        // hide rows
        holder.cl_cabecera.setVisibility(View.GONE);
        holder.cl_det_i.setVisibility(View.GONE);
        holder.cl_det_r.setVisibility(View.GONE);
        holder.cl_det_c.setVisibility(View.GONE);
        holder.cl_det_f.setVisibility(View.GONE);

        // CRASHLYTIC
        try {
            // Diagnostics only. A null tipo_campo is logged. If reading the row throws, for
            // example because the element at this position is null, the exception is logged and
            // sent to Crashlytics instead of leaving this block.
            if (mDataset[position].getTipo_campo() == null)
                Log.e("tipo_campo", "null. pos = " + position);
        } catch (Exception e) {
            if (mDataset[position] == null) Log.e("debug", "is null");
            Log.e("tipo_campo", "null. pos = " + position + ". " + mDataset.toString());
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // CRASHLYTIC FIN

        if (position == 0) { // primera row = reunion = cabecera
            // Position 0 is always drawn as the header from titulo and descripcion, whatever its
            // tipo_campo holds.
            holder.cl_cabecera.setVisibility(View.VISIBLE);
            holder.txtTitulo.setText(mDataset[position].getTitulo());
            holder.txtDes.setText(mDataset[position].getDescripcion());
            Log.i("debug", "row 0 ok");
        } else if (mDataset[position].getTipo_campo() != null) { // tipo detalle
            // Each row shows exactly one section; an unknown or null tipo_campo leaves the row with
            // every section hidden.
            if (mDataset[position].getTipo_campo().equals("I")) { // tipo I
                holder.cl_det_i.setVisibility(View.VISIBLE);
                holder.txtTitulo_i.setText(mDataset[position].getTitulo());
                // The info button appears only when instrucciones is non-null and non-empty, and
                // the instructions text view is filled only in that case. Otherwise it keeps
                // whatever an earlier bind put there.
                if (mDataset[position].getInstrucciones() != null && !mDataset[position].getInstrucciones().isEmpty()) {
                    holder.imgBtn_i.setVisibility(View.VISIBLE);
                    holder.txtInstrucciones_i.setText(mDataset[position].getInstrucciones());
                } else
                    holder.imgBtn_i.setVisibility(View.GONE);
                // setText also fires the TextWatcher added in the holder, which copies the same
                // text back into resp1 of the row at the holder's adapter position.
                holder.txtRespuesta_i.setText(mDataset[position].getResp1());

                // The answer field is editable only while proforma_estado is "P" or "C"; any other
                // value disables it. proforma_estado must be non-null here, since equals is called
                // on it.
                if (!ProformaFragment.proforma_estado.equals("P") && !ProformaFragment.proforma_estado.equals("C"))
                    holder.txtRespuesta_i.setEnabled(false);
                else
                    holder.txtRespuesta_i.setEnabled(true);


            } else if (mDataset[position].getTipo_campo().equals("R")) { // tipo R
                holder.cl_det_r.setVisibility(View.VISIBLE);
                holder.txtTitulo_r.setText(mDataset[position].getTitulo());
                if (mDataset[position].getInstrucciones() != null && !mDataset[position].getInstrucciones().isEmpty()) {
                    holder.imgBtn_r.setVisibility(View.VISIBLE);
                    holder.txtInstrucciones_r.setText(mDataset[position].getInstrucciones());
                } else
                    holder.imgBtn_r.setVisibility(View.GONE);


                // Each of the five options is shown only when its answer is non-empty by
                // checkCbIsEmpty, so a question with answers in resp1 to resp3 shows rgb1 to rgb3
                // and hides the rest.
                if (checkCbIsEmpty(mDataset[position].getResp1())) {
                    holder.rgb1.setVisibility(View.GONE);
                    Log.i("rg1 visibily", "gone");
                } else {
                    holder.rgb1.setVisibility(View.VISIBLE);
                    // Order matters here: RgbCheker sets the label and tempCheck, and setChecked
                    // must read tempCheck before the next RgbCheker call replaces it. For resp1
                    // "x_Si" the label becomes "Si" and the button is checked; for "No" the label
                    // stays "No" and the button is unchecked.
                    RgbCheker(holder.rgb1, mDataset[position].getResp1());
                    // A change of checked state can fire the RadioGroup listener set in the
                    // holder, which rewrites resp1 to resp5 of this row before the following
                    // options are read.
                    holder.rgb1.setChecked(tempCheck);
                    Log.i("rg1 visibily", "visible");
                }

                if (checkCbIsEmpty(mDataset[position].getResp2())) {
                    holder.rgb2.setVisibility(View.GONE);
                    Log.i("rg2 visibily", "gone");
                } else {
                    holder.rgb2.setVisibility(View.VISIBLE);
                    RgbCheker(holder.rgb2, mDataset[position].getResp2());
                    holder.rgb2.setChecked(tempCheck);
                    Log.i("rg2 visibily", "visible");
                }

                if (checkCbIsEmpty(mDataset[position].getResp3())) {
                    holder.rgb3.setVisibility(View.GONE);
                    Log.i("rg3 visibily", "gone");
                } else {
                    holder.rgb3.setVisibility(View.VISIBLE);
                    RgbCheker(holder.rgb3, mDataset[position].getResp3());
                    holder.rgb3.setChecked(tempCheck);
                    Log.i("rg3 visibily", "visible");
                }

                if (checkCbIsEmpty(mDataset[position].getResp4())) {
                    holder.rgb4.setVisibility(View.GONE);
                    Log.i("rg4 visibily", "gone");
                } else {
                    holder.rgb4.setVisibility(View.VISIBLE);
                    RgbCheker(holder.rgb4, mDataset[position].getResp4());
                    holder.rgb4.setChecked(tempCheck);
                    Log.i("rg4 visibily", "visible");
                }
                if (checkCbIsEmpty(mDataset[position].getResp5())) {
                    holder.rgb5.setVisibility(View.GONE);
                    Log.i("rg5 visibily", "gone");
                } else {
                    holder.rgb5.setVisibility(View.VISIBLE);
                    RgbCheker(holder.rgb5, mDataset[position].getResp5());
                    holder.rgb5.setChecked(tempCheck);
                    Log.i("rg5 visibily", "visible");
                }

                // The group and all five options are enabled or disabled together, hidden ones
                // included, by the same "P" or "C" rule as the text answer.
                if (!ProformaFragment.proforma_estado.equals("P") && !ProformaFragment.proforma_estado.equals("C")) {
                    holder.rg_r.setEnabled(false);
                    holder.rgb1.setEnabled(false);
                    holder.rgb2.setEnabled(false);
                    holder.rgb3.setEnabled(false);
                    holder.rgb4.setEnabled(false);
                    holder.rgb5.setEnabled(false);
                } else {
                    holder.rg_r.setEnabled(true);
                    holder.rgb1.setEnabled(true);
                    holder.rgb2.setEnabled(true);
                    holder.rgb3.setEnabled(true);
                    holder.rgb4.setEnabled(true);
                    holder.rgb5.setEnabled(true);
                }


            } else if (mDataset[position].getTipo_campo().equals("C")) { // tipo C
                holder.cl_det_c.setVisibility(View.VISIBLE);
                holder.txtTitulo_c.setText(mDataset[position].getTitulo());
                if (mDataset[position].getInstrucciones() != null && !mDataset[position].getInstrucciones().isEmpty()) {
                    holder.imgBtn_c.setVisibility(View.VISIBLE);
                    holder.txtInstrucciones_c.setText(mDataset[position].getInstrucciones());
                } else
                    holder.imgBtn_c.setVisibility(View.GONE);

                // Same empty rule as the radio options. The checked state is set inside CbCheker,
                // so tempCheck is not involved. A hidden box keeps the label and state from its
                // previous bind.
                if (checkCbIsEmpty(mDataset[position].getResp1())) holder.cb1.setVisibility(View.GONE);
                else {
                    holder.cb1.setVisibility(View.VISIBLE);
                    CbCheker(holder.cb1, mDataset[position].getResp1());
                }
                if (checkCbIsEmpty(mDataset[position].getResp2())) holder.cb2.setVisibility(View.GONE);
                else {
                    holder.cb2.setVisibility(View.VISIBLE);
                    CbCheker(holder.cb2, mDataset[position].getResp2());
                }
                if (checkCbIsEmpty(mDataset[position].getResp3())) holder.cb3.setVisibility(View.GONE);
                else {
                    holder.cb3.setVisibility(View.VISIBLE);
                    CbCheker(holder.cb3, mDataset[position].getResp3());
                }
                if (checkCbIsEmpty(mDataset[position].getResp4())) holder.cb4.setVisibility(View.GONE);
                else {
                    holder.cb4.setVisibility(View.VISIBLE);
                    CbCheker(holder.cb4, mDataset[position].getResp4());
                }
                if (checkCbIsEmpty(mDataset[position].getResp5())) holder.cb5.setVisibility(View.GONE);
                else {
                    holder.cb5.setVisibility(View.VISIBLE);
                    CbCheker(holder.cb5, mDataset[position].getResp5());
                }

                // Same "P" or "C" rule. The click listeners separately check
                // GlobalVariables.working, independent of this state.
                if (!ProformaFragment.proforma_estado.equals("P") && !ProformaFragment.proforma_estado.equals("C")) {
                    holder.cb1.setEnabled(false);
                    holder.cb2.setEnabled(false);
                    holder.cb3.setEnabled(false);
                    holder.cb4.setEnabled(false);
                    holder.cb5.setEnabled(false);
                } else {
                    holder.cb1.setEnabled(true);
                    holder.cb2.setEnabled(true);
                    holder.cb3.setEnabled(true);
                    holder.cb4.setEnabled(true);
                    holder.cb5.setEnabled(true);
                }
            } else if (mDataset[position].getTipo_campo().equals("F")) { // tipo F
                // File rows have no instructions button and no enabled state. The shown link text
                // is resp1 passed through GlobalVariables.strDeletePath, while the click handler
                // downloads the unchanged resp1.
                holder.cl_det_f.setVisibility(View.VISIBLE);
                holder.txtTitulo_f.setText(mDataset[position].getTitulo());
                holder.txtLink.setText(GlobalVariables.strDeletePath(mDataset[position].getResp1()));
            } else if (mDataset[position].getTipo_campo().equals("A")) { // tipo A // rgb

                // Type A reuses the R section but only with resp1 and resp2.
                holder.cl_det_r.setVisibility(View.VISIBLE);
                holder.txtTitulo_r.setText(mDataset[position].getTitulo());
                if (mDataset[position].getInstrucciones() != null && !mDataset[position].getInstrucciones().isEmpty()) {
                    holder.imgBtn_r.setVisibility(View.VISIBLE);
                    holder.txtInstrucciones_r.setText(mDataset[position].getInstrucciones());
                } else
                    holder.imgBtn_r.setVisibility(View.GONE);


                if (checkCbIsEmpty(mDataset[position].getResp1())) {
                    holder.rgb1.setVisibility(View.GONE);
                } else {
                    holder.rgb1.setVisibility(View.VISIBLE);
                    RgbCheker(holder.rgb1, mDataset[position].getResp1());
                    holder.rgb1.setChecked(tempCheck);

                }

                if (checkCbIsEmpty(mDataset[position].getResp2())) {
                    holder.rgb2.setVisibility(View.GONE);
                } else {
                    holder.rgb2.setVisibility(View.VISIBLE);
                    RgbCheker(holder.rgb2, mDataset[position].getResp2());
                    holder.rgb2.setChecked(tempCheck);

                }

                // rgb3 to rgb5 are hidden without reading resp3 to resp5. This also hides options
                // that a holder last bound to an R row may have left visible.
                holder.rgb3.setVisibility(View.GONE);
                holder.rgb4.setVisibility(View.GONE);
                holder.rgb5.setVisibility(View.GONE);

                // Same editing rule as type R, for the two options shown.
                boolean editable = ProformaFragment.proforma_estado.equals("P") || ProformaFragment.proforma_estado.equals("C");
                holder.rg_r.setEnabled(editable);
                holder.rgb1.setEnabled(editable);
                holder.rgb2.setEnabled(editable);
            }
        }
        // The position label is refreshed only while vDebug is true.
        if (vDebug) {
            holder.txtPos.setText(String.valueOf(position));
        }
    }

    /**
     * True for null, "" or exactly one space; such answers count as no option. Two spaces count as
     * a real answer.
     */
    boolean checkCbIsEmpty(String veStr) {
        return (veStr == null || veStr.isEmpty() || veStr.equals(" "));
    }

    /**
     * Only checks the button. Unlike RgbCheker, it leaves the label and tempCheck untouched.
     */
    public static void RgbSetCheck(RadioButton ve_rgb) {
        ve_rgb.setChecked(true);
    }

    /**
     * ve_field must be non-null, since contains is called on it; bind calls this only after
     * checkCbIsEmpty returned false. replaceAll removes every "x_", not only the prefix, so
     * "x_max_5" becomes "ma5". Returns the label it set.
     */
    public static String RgbCheker(RadioButton ve_rgb, String ve_field) {
        String strTemp = ve_field;
        if (ve_field.contains("x_")) {
            strTemp = ve_field.replaceAll("x_", "");
            tempCheck = true;
            Log.i("RgbCheker", ve_field + " check");
        } else {
            tempCheck = false;
            Log.i("RgbCheker", ve_field + " uncheck");
        }
        ve_rgb.setText(strTemp);
        return strTemp;
    }

    /**
     * Null comes back as null, so rows without resp3 to resp5, such as type A, pass through the
     * radio listener's strip step. Text without "x_" is returned unchanged.
     */
    public static String RgbUnCheker(String ve_field) // le entra el r1 y le quita la marca "x_"
    {
        String strTemp = ve_field;
        if (ve_field != null && ve_field.contains("x_"))
            strTemp = ve_field.replaceAll("x_", "");
        return strTemp;
    }

    /**
     * Null leaves the box unchecked. The box is checked only when the text contains "x_", and the
     * label is the text with every "x_" removed. For example, "x_Rojo" shows "Rojo" checked, and
     * "Azul" shows "Azul" unchecked.
     */
    public static String CbCheker(CheckBox ve_cb, String ve_field) {
        String strTemp = ve_field;
        Log.d("x", "ve_field = " + ve_field);
        if (ve_field != null) {
            if (!ve_field.isEmpty() & ve_field.contains("x_")) {
                strTemp = ve_field.replaceAll("x_", "");
                ve_cb.setChecked(true);
            } else ve_cb.setChecked(false);
        } else ve_cb.setChecked(false);
        ve_cb.setText(strTemp);

        return strTemp;
    }

    /**
     * Called from a click listener after CompoundButton has already toggled the box, so isChecked
     * is the new state. A newly checked box gains the prefix once ("Rojo" becomes "x_Rojo"); a
     * cleared one loses every "x_". Returns the string to store, and ve_field must be non-null.
     */
    public static String CbClickCheker(CheckBox ve_cb, String ve_field) {
        String strTemp = ve_field;
        if (ve_cb.isChecked()) {
            Log.d("x", ve_cb.getId() + " check");
            if (!ve_field.contains("x_")) strTemp = "x_" + ve_field;
        } else {
            Log.d("x", ve_cb.getId() + " uncheck");
            if (ve_field.contains("x_")) strTemp = ve_field.replaceAll("x_", "");
        }
        Log.d("x", ve_cb.getId() + " " + strTemp);
        return strTemp;
    }

    @Override
    public int getItemCount() {
        // The header counts as a row, so an array of N elements gives the header plus N-1 question
        // rows.
        return mDataset.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row has the same type, so any holder can be recycled for any position. This is why
        // bind hides all sections before showing one.
        return 1;
    }

    // Provide a reference to the views for each data item
    // Create the basic adapter extending from RecyclerView.Adapter
    // Note that we specify the custom ViewHolder which gives us access to our views

    // y este seria el custom ViewHolder. entonces dentro mi ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout cl_cabecera, cl_det_i, cl_det_r, cl_det_c; // constraint layout para cada tipo, las cabeceras
        /**
         * Debug strip holding txtPos. It is hidden at construction when vDebug is false.
         */
        ConstraintLayout clDebug;
        public TextView txtTitulo, txtDes;  // cabecera tipo REU

        // cl_det_i
        TextView txtTitulo_i, txtInstrucciones_i;
        /**
         * Typed text is copied into resp1 of the bound row by the TextWatcher registered in the
         * constructor.
         */
        EditText txtRespuesta_i;

        TextView txtTitulo_r, txtInstrucciones_r;
        /**
         * The five options share one RadioGroup, so checking one unchecks the others. R rows use
         * all five and A rows the first two.
         */
        RadioButton rgb1, rgb2, rgb3, rgb4, rgb5;
        RadioGroup rg_r;

        TextView txtTitulo_c, txtInstrucciones_c;
        CheckBox cb1, cb2, cb3, cb4, cb5;

        /**
         * Info buttons for the I, C and R sections; the R button also serves A rows.
         */
        ImageView imgBtn_i, imgBtn_c, imgBtn_r;

        ConstraintLayout cl_det_f;
        TextView txtTitulo_f;
        TextView txtLink;
        /**
         * Tap target for the file download. It is separate from txtLink, which only shows the
         * name.
         */
        ConstraintLayout cl_link_f;

        TextView txtPos;

        /**
         * Read only inside the download click listener, so assigning it at the end of the
         * constructor still happens before any click can read it.
         */
        public Context contextVH;

        /**
         * Looks up every section's views once and registers all listeners here rather than in
         * bind. Each listener is therefore created once per holder and finds its current row
         * through getAdapterPosition() when the event happens.
         */
        public ViewHolder(View v, Context veContext) {
            super(v);
            // finViewbyID for all of them.

            cl_cabecera = (ConstraintLayout) v.findViewById(R.id.cl_cabecera);
            cl_det_i = (ConstraintLayout) v.findViewById(R.id.cl_detalle_i);
            cl_det_r = (ConstraintLayout) v.findViewById(R.id.cl_detalle_r);
            cl_det_c = (ConstraintLayout) v.findViewById(R.id.cl_detalle_c);

            txtTitulo = (TextView) v.findViewById(R.id.txtTituloReu);
            txtDes = (TextView) v.findViewById(R.id.txtDes);

            txtTitulo_i = (TextView) v.findViewById(R.id.txtTituloI);
            txtInstrucciones_i = (TextView) v.findViewById(R.id.txtInstruccionesI);
            txtRespuesta_i = (EditText) v.findViewById(R.id.txtRespuesta);

            // guarda en el dataset lo escrito en txtRespuesta.
            txtRespuesta_i.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs both on user typing and on bind's setText. If the holder has no adapter
                    // position (RecyclerView.NO_POSITION, -1), the array index fails and the
                    // exception is reported to Crashlytics instead of being thrown.
                    try {
                        mDataset[getAdapterPosition()].setResp1(txtRespuesta_i.getText().toString());
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                }
            });

            txtTitulo_r = (TextView) v.findViewById(R.id.txtTituloR);
            txtInstrucciones_r = (TextView) v.findViewById(R.id.txtInstruccionesR);
            rgb1 = (RadioButton) v.findViewById(R.id.rgb1);
            rgb2 = (RadioButton) v.findViewById(R.id.rgb2);
            rgb3 = (RadioButton) v.findViewById(R.id.rgb3);
            rgb4 = (RadioButton) v.findViewById(R.id.rgb4);
            rgb5 = (RadioButton) v.findViewById(R.id.rgb5);
            rg_r = (RadioGroup) v.findViewById(R.id.rg_r);

            // quita la marca "x_" de todas las respuestas y marca solo la elegida
            rg_r.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                // Clears the mark from all five answers first and then marks the checked one, so
                // at most one answer keeps "x_". If checkedId matches no case, for example View.NO_ID
                // when the group is cleared, every mark stays removed.
                @Override
                public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {

                    Log.d("x", String.valueOf(checkedId) + " - pos " + getAdapterPosition());
                    // The group also reports a button that was just unchecked, as bind does on a
                    // recycled holder; only a checked button is a choice.
                    if (checkedId != View.NO_ID && !((RadioButton) group.findViewById(checkedId)).isChecked()) return;

                    // Strips the mark from all five answers first; RgbUnCheker keeps null answers
                    // null. Example: with resp1 "x_Si" and resp2 "No", picking rgb2 makes resp1
                    // "Si" here, and then the rgb2 case makes resp2 "x_No".
                    mDataset[getAdapterPosition()].setResp1(RgbUnCheker(mDataset[getAdapterPosition()].getResp1()));
                    mDataset[getAdapterPosition()].setResp2(RgbUnCheker(mDataset[getAdapterPosition()].getResp2()));
                    mDataset[getAdapterPosition()].setResp3(RgbUnCheker(mDataset[getAdapterPosition()].getResp3()));
                    mDataset[getAdapterPosition()].setResp4(RgbUnCheker(mDataset[getAdapterPosition()].getResp4()));
                    mDataset[getAdapterPosition()].setResp5(RgbUnCheker(mDataset[getAdapterPosition()].getResp5()));

                    // checkedId is the id of the reporting button, so the case decides which resp
                    // field receives the single "x_" prefix.
                    switch (checkedId) {
                        case R.id.rgb1:
                            mDataset[getAdapterPosition()].setResp1("x_" + mDataset[getAdapterPosition()].getResp1());
                            Log.i("rg click switch", mDataset[getAdapterPosition()].getResp1() + " check");
                            break;

                        case R.id.rgb2:
                            mDataset[getAdapterPosition()].setResp2("x_" + mDataset[getAdapterPosition()].getResp2());
                            Log.i("rg click switch", mDataset[getAdapterPosition()].getResp2() + " check");
                            break;

                        case R.id.rgb3:
                            mDataset[getAdapterPosition()].setResp3("x_" + mDataset[getAdapterPosition()].getResp3());
                            Log.i("rg click switch", mDataset[getAdapterPosition()].getResp3() + " check");
                            break;

                        case R.id.rgb4:
                            mDataset[getAdapterPosition()].setResp4("x_" + mDataset[getAdapterPosition()].getResp4());
                            Log.i("rg click switch", mDataset[getAdapterPosition()].getResp4() + " check");
                            break;

                        case R.id.rgb5:
                            mDataset[getAdapterPosition()].setResp5("x_" + mDataset[getAdapterPosition()].getResp5());
                            Log.i("rg click switch", mDataset[getAdapterPosition()].getResp5() + " check");
                            break;

                    }
                }
            });


            txtTitulo_c = (TextView) v.findViewById(R.id.txtTituloC);

            txtInstrucciones_c = (TextView) v.findViewById(R.id.txtInstruccionesC);
            cb1 = (CheckBox) v.findViewById(R.id.cb1);
            cb2 = (CheckBox) v.findViewById(R.id.cb2);
            cb3 = (CheckBox) v.findViewById(R.id.cb3);
            cb4 = (CheckBox) v.findViewById(R.id.cb4);
            cb5 = (CheckBox) v.findViewById(R.id.cb5);

            // cambia y guarda los cb1...5 de la linea.

            cb1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While working is non-empty, the tap only shows that text and the stored
                    // answer is not rewritten. Otherwise CbClickCheker derives the new resp1 from
                    // the box's new checked state.
                    if (!GlobalVariables.working.equals(""))
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    else
                        mDataset[getAdapterPosition()].setResp1(CbClickCheker(cb1, mDataset[getAdapterPosition()].getResp1()));
                }
            });

            // cb2 to cb5 repeat the cb1 logic, each on its own resp field: cb2 on resp2 through
            // cb5 on resp5.
            cb2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals(""))
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    else
                        mDataset[getAdapterPosition()].setResp2(CbClickCheker(cb2, mDataset[getAdapterPosition()].getResp2()));
                }
            });

            cb3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals(""))
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    else
                        mDataset[getAdapterPosition()].setResp3(CbClickCheker(cb3, mDataset[getAdapterPosition()].getResp3()));
                }
            });

            cb4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals(""))
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    else
                        mDataset[getAdapterPosition()].setResp4(CbClickCheker(cb4, mDataset[getAdapterPosition()].getResp4()));
                }
            });

            cb5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals(""))
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    else
                        mDataset[getAdapterPosition()].setResp5(CbClickCheker(cb5, mDataset[getAdapterPosition()].getResp5()));
                }
            });


            imgBtn_i = (ImageView) v.findViewById(R.id.btnInfo_i);
            imgBtn_c = (ImageView) v.findViewById(R.id.btnInfo_c);
            imgBtn_r = (ImageView) v.findViewById(R.id.btnInfo_r);

            // Bind hides this button when instrucciones is empty, so the "No hay información"
            // message is a fallback. Both messages go to a Snackbar on
            // MainBackActivity.parentView, as does the working message.
            imgBtn_i.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    } else {
                        if (mDataset[getAdapterPosition()].getInstrucciones() == null || mDataset[getAdapterPosition()].getInstrucciones().isEmpty())
                            Snackbar.make(MainBackActivity.parentView, "No hay información", Snackbar.LENGTH_LONG).show();
                        else
                            Snackbar.make(MainBackActivity.parentView, mDataset[getAdapterPosition()].getInstrucciones(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });

            // Same behavior as the I-section info button, for the checkbox section.
            imgBtn_c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals(""))
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    else {
                        if (mDataset[getAdapterPosition()].getInstrucciones() == null || mDataset[getAdapterPosition()].getInstrucciones().isEmpty())
                            Snackbar.make(MainBackActivity.parentView, "No hay información", Snackbar.LENGTH_LONG).show();
                        else
                            Snackbar.make(MainBackActivity.parentView, mDataset[getAdapterPosition()].getInstrucciones(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });

            // Same behavior for the R section, which A rows also use.
            imgBtn_r.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals(""))
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    else {
                        if (mDataset[getAdapterPosition()].getInstrucciones() == null || mDataset[getAdapterPosition()].getInstrucciones().isEmpty())
                            Snackbar.make(MainBackActivity.parentView, "No hay información", Snackbar.LENGTH_LONG).show();
                        else
                            Snackbar.make(MainBackActivity.parentView, mDataset[getAdapterPosition()].getInstrucciones(), Snackbar.LENGTH_LONG).show();
                    }
                }
            });

            // archivo
            cl_det_f = (ConstraintLayout) v.findViewById(R.id.cl_detalle_f);
            txtTitulo_f = (TextView) v.findViewById(R.id.txtTituloF);
            txtLink = (TextView) v.findViewById(R.id.txt_file_other);
            cl_link_f = (ConstraintLayout) v.findViewById(R.id.cl_link_f);

            // descarga el archivo de la respuesta
            cl_link_f.setOnClickListener(new View.OnClickListener() {
                // Passes the raw resp1, not the shortened text shown in txtLink, together with the
                // context the holder received at creation. F rows have no enabled-state or working
                // check on this tap.
                @Override
                public void onClick(View v) {
                    // DownloadTask sets working once the download starts; a missing permission
                    // returns before that, leaving the screen usable.
                    new DownloadTask(contextVH, mDataset[getAdapterPosition()].getResp1());
                }
            });

            clDebug = (ConstraintLayout) v.findViewById(R.id.clDebug);
            txtPos = (TextView) v.findViewById(R.id.txtPosition);
            // The strip is hidden only when vDebug is false at this moment; a holder built while
            // it is true keeps the strip visible.
            if (!vDebug) { // check debug
                clDebug.setVisibility(View.GONE);
            }

            // Assigned last. The listeners registered above read contextVH only when clicked, so
            // they see this value.
            contextVH = veContext;

        }
    }
}
