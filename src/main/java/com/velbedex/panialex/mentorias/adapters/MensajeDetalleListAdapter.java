/*
 * Binds a list of MensajeDetalle items into a chat-style RecyclerView. Each row shows either the
 * current user's side or the other party's side, and each side has an optional text bubble and an
 * optional file bubble. Only the first row can also show a meeting-request card with accept and
 * reject buttons. The items live in the static mDataset, which the constructor sets and which both
 * onBindViewHolder and the ViewHolder's click listeners read at use time. Every click handler
 * first stops with a Snackbar while GlobalVariables.working is non-empty. File bubbles start a
 * DownloadTask, while the meeting buttons call MensajeDetalleViewModel and, on an "ok" reply,
 * update the card, the item and the cached MensajesViewModel message.
 */
package com.velbedex.panialex.mentorias.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.GlobalVariables;
import com.velbedex.panialex.mentorias.MainBackActivity;
import com.velbedex.panialex.mentorias.MensajeFragment;
import com.velbedex.panialex.mentorias.R;
import com.velbedex.panialex.mentorias.helpers.DownloadTask;
import com.velbedex.panialex.mentorias.models.MensajeDetalle;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackAceptar;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackRechazar;
import com.velbedex.panialex.mentorias.view.models.MensajeDetalleViewModel;
import com.velbedex.panialex.mentorias.view.models.MensajesViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.ResponseBody;

public class MensajeDetalleListAdapter
        extends RecyclerView.Adapter<MensajeDetalleListAdapter.ViewHolder> {

    /**
     * Context handed to every ViewHolder created here, and used by onBindViewHolder to resolve the
     * green accepted-state colour.
     */
    public Context contextRV;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The four bubble containers (own text, other text, own file, other file) are shown or
         * hidden per item by onBindViewHolder. A row can show a text bubble and a file bubble
         * together when its item has both text and a file name.
         */
        public ConstraintLayout cl_my;
        public TextView txt_fecha_my;
        public TextView txt_mensaje_my;
        public ConstraintLayout cl_other;
        public TextView txt_fecha_other;
        public TextView txt_mensaje_other;

        ConstraintLayout cl_file_my;
        TextView txt_file_fecha_my;
        TextView txt_file_my;

        ConstraintLayout cl_file_other;
        TextView txt_file_other;
        TextView txt_file_fecha_other;

        /**
         * Same context the adapter passed in; the accept and reject callbacks use it for the
         * colour lookup and for the view-model requests.
         */
        public Context contextVH;


        // Solicitud de reunion

        ConstraintLayout cl_SolicituReu;
        /**
         * Meeting-request card views. The card is made visible only on position 0, and clBotones
         * holds the two buttons that give way to txtEstadoReunion once a decision is known.
         */
        TextView txtTituloReu;
        TextView txtMensajeReu;
        TextView txtEstadoReunion;
        ConstraintLayout clBotones;
        Button bt_aceptar_reu;
        Button bt_rechazar_reu;


        /**
         * Looks up every view once and wires all four click listeners here. The listeners
         * therefore outlive a single bind and read their item through mDataset at click time
         * instead of capturing it.
         */
        public ViewHolder(View v, final Context veContext) {
            super(v);

            cl_my = (ConstraintLayout)v.findViewById(R.id.clMsgMy);
            txt_fecha_my = (TextView)v.findViewById(R.id.txtFechaMy);
            txt_mensaje_my = (TextView)v.findViewById(R.id.txtMsgMy);
            cl_other = (ConstraintLayout)v.findViewById(R.id.clMsgOther);
            txt_fecha_other = (TextView)v.findViewById(R.id.txtFechaOther);
            txt_mensaje_other = (TextView)v.findViewById(R.id.txtMsgOther);
            cl_file_my = (ConstraintLayout)v.findViewById(R.id.cl_file_my);
            txt_file_fecha_my = (TextView)v.findViewById(R.id.txt_fecha_file_my);
            txt_file_my = (TextView)v.findViewById(R.id.txt_file_my);
            cl_file_other = (ConstraintLayout)v.findViewById(R.id.cl_file_other);
            txt_file_other = (TextView)v.findViewById(R.id.txt_file_other);
            txt_file_fecha_other = (TextView)v.findViewById(R.id.txt_fecha_file_other);

            contextVH = veContext;

            // Solcitud de Reunion
            cl_SolicituReu = (ConstraintLayout)v.findViewById(R.id.clSolicitudReunion);
            txtTituloReu = (TextView)v.findViewById(R.id.txtTituloReu);
            txtMensajeReu = (TextView)v.findViewById(R.id.txtMensajeReu);
            txtEstadoReunion = (TextView)v.findViewById(R.id.txtEstadoReunion);
            clBotones = (ConstraintLayout)v.findViewById(R.id.clBotones);
            bt_aceptar_reu = (Button) v.findViewById(R.id.bt_aceptarReu);
            bt_rechazar_reu = (Button) v.findViewById(R.id.bt_rechazarReu);

            // Both file bubbles behave the same way. While GlobalVariables.working is non-empty,
            // its text is shown and nothing else happens. Otherwise a DownloadTask is built for
            // the clicked item's full file name. The task object is not kept, so constructing it
            // is the whole action here.
            cl_file_my.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // getAdapterPosition() is read at click time, so after items are inserted or
                    // removed it follows the row's current item rather than the position it was
                    // first bound at.
                    new DownloadTask(veContext, mDataset.get(getAdapterPosition()).getFile_name());
                }
            });

            cl_file_other.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    new DownloadTask(veContext, mDataset.get(getAdapterPosition()).getFile_name());
                }
            });

            // Accept flow: check the busy guard, call setWorking(true, ...) before the request,
            // and let the callback end with setWorking(false, ...). That final call sits after
            // both the try and the else, so it runs on every path, including a thrown exception.
            bt_aceptar_reu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    GlobalVariables.setWorking(true, MainBackActivity.progress_bar);

                    GenericCallbackAceptar callback = new GenericCallbackAceptar() {
                        @Override
                        public void CallbackAceptarLoaded(Object vs_data, String vsErrorMessage) {

                            // A null vs_data is the failure case. Only a non-empty vsErrorMessage
                            // is shown, so an empty message ends silently apart from resetting the
                            // busy flag.
                            if(vs_data != null) {

                                try {

                                    // If another type arrives, the cast throws ClassCastException.
                                    // The catch below shows its message, prints it and logs it to
                                    // Crashlytics, then control falls through to the busy-flag
                                    // reset.
                                    ResponseOk responseOk = (ResponseOk) vs_data;
                                    if(responseOk.getMsg().equals("ok")){

                                        // Updates the bound views directly instead of asking the
                                        // adapter to rebind: the buttons disappear and the status
                                        // label appears in green.
                                        clBotones.setVisibility(View.GONE);
                                        txtEstadoReunion.setVisibility(View.VISIBLE);
                                        txtEstadoReunion.setText("Aceptado");
                                        txtEstadoReunion.setTextColor(ContextCompat.getColor(contextVH, R.color.colorGreenDark));
                                        // Keeps the card's item and the cached message in
                                        // MensajesViewModel in step with this card. "A" is the same
                                        // code onBindViewHolder reads to draw the accepted state, so
                                        // a later bind matches.
                                        mDataset.get(0).setEstadoReunion("A");
                                        MensajesViewModel.mensajes[MensajeFragment.mensaje_pos].setEstado_reunion("A");
                                    }
                                    else {
                                        // Any msg other than "ok" is shown as sent and leaves the
                                        // buttons in place, so the user can press again.
                                        // setWorking(false, ...) runs here and once more at the
                                        // end of the callback.
                                        Snackbar.make(MainBackActivity.parentView, responseOk.getMsg(), Snackbar.LENGTH_LONG).show();
                                        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                                    }


                                } catch (Exception e) {
                                    GlobalVariables.ShowSnackbar(e.getMessage());
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }

                            }else {
                                if(!"".equals(vsErrorMessage)) {
                                    GlobalVariables.ShowSnackbar(vsErrorMessage);

                                }
                            }

                            // La bandera del progressbar retoma a estado false
                            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                        }
                    };

                    // The accept request uses the first item's id, the same item whose card only
                    // position 0 can show.
                    MensajeDetalleViewModel.agendaAceptar(contextVH, callback, mDataset.get(0).getId());
                }
            });

            // Mirrors the accept flow but writes "R" with a red "Rechazado" label. Its error path
            // shows vsErrorMessage through Snackbar.make on MainBackActivity.parentView rather
            // than GlobalVariables.ShowSnackbar.
            bt_rechazar_reu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    GlobalVariables.setWorking(true, MainBackActivity.progress_bar);

                    GenericCallbackRechazar callback = new GenericCallbackRechazar() {
                        @Override
                        public void CallbackRechazarLoaded(Object vs_data, String vsErrorMessage) {

                            if(vs_data != null) {

                                try {

                                    ResponseOk responseOk = (ResponseOk) vs_data;
                                    if(responseOk.getMsg().equals("ok")){

                                        clBotones.setVisibility(View.GONE);
                                        txtEstadoReunion.setVisibility(View.VISIBLE);
                                        txtEstadoReunion.setText("Rechazado");
                                        txtEstadoReunion.setTextColor(Color.RED);
                                        // Same reason as in the accept callback: the item and the
                                        // cached message get the code that onBindViewHolder draws
                                        // as the rejected state.
                                        mDataset.get(0).setEstadoReunion("R");
                                        MensajesViewModel.mensajes[MensajeFragment.mensaje_pos].setEstado_reunion("R");

                                    }
                                    else {
                                        Snackbar.make(MainBackActivity.parentView, responseOk.getMsg(), Snackbar.LENGTH_LONG).show();
                                        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                                    }

                                } catch (Exception e) {
                                    GlobalVariables.ShowSnackbar(e.getMessage());
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }

                            }else {
                                if(!"".equals(vsErrorMessage)) {
                                    Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();

                                }
                            }

                            // La bandera del progressbar retoma a estado false
                            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                        }
                    };

                    // The reject request takes its id from MensajeFragment.mensaje_id rather than
                    // from an item in mDataset.
                    MensajeDetalleViewModel.agendaRechazar(contextVH, callback, MensajeFragment.mensaje_id);
                }
            });
        }

    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public MensajeDetalleListAdapter(List<MensajeDetalle> myDataset, Context veContext) {
        // Replaces the shared static list, so every adapter instance and every existing ViewHolder
        // listener reads this list from now on.
        mDataset = myDataset;
        contextRV = veContext;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_mensaje_detalle_list, parent, false);

        // Gives the holder the adapter's stored context; parent.getContext() is used only for
        // inflating the row.
        ViewHolder vh = new ViewHolder(v,contextRV);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if(mDataset.get(position) == null) {
            // A null item only produces a Snackbar. The recycled holder keeps whatever visibility
            // and text the previous bind left on it.
            Snackbar.make(MainBackActivity.parentView, "mDataset is null", Snackbar.LENGTH_LONG).show();
        }else {

            // The meeting card appears only when position is 0 and getSolicitud_reunion() is 1.
            // Every other row, and row 0 with any other value, hides it, so a recycled holder
            // never carries the card to a later row.
            if (position == 0) {
                if(mDataset.get(position).getSolicitud_reunion() == 1) {
                    holder.cl_SolicituReu.setVisibility(View.VISIBLE);
                    holder.txtTituloReu.setText(mDataset.get(position).getTxtTitulo());
                    holder.txtMensajeReu.setText(mDataset.get(position).getTexto());

                    // Defaults to the undecided look (buttons shown, status hidden) before the
                    // status code is checked, so a recycled holder starts clean.
                    holder.txtEstadoReunion.setVisibility(View.GONE);
                    holder.clBotones.setVisibility(View.VISIBLE);

                    // "A" hides the buttons and shows a green ACEPTADO, and "R" shows a red
                    // RECHAZADO. Any other non-empty code keeps the defaults set just above.
                    if(mDataset.get(position).getEstadoReunion() != null && !mDataset.get(position).getEstadoReunion().equals("")) {
                        if(mDataset.get(position).getEstadoReunion().equals("A")){
                            holder.txtEstadoReunion.setVisibility(View.VISIBLE);
                            holder.clBotones.setVisibility(View.GONE);
                            holder.txtEstadoReunion.setText("ACEPTADO");
                            holder.txtEstadoReunion.setTextColor(ContextCompat.getColor(contextRV, R.color.colorGreenDark));
                        } else if(mDataset.get(position).getEstadoReunion().equals("R")) {
                            holder.txtEstadoReunion.setVisibility(View.VISIBLE);
                            holder.clBotones.setVisibility(View.GONE);
                            holder.txtEstadoReunion.setText("RECHAZADO");
                            holder.txtEstadoReunion.setTextColor(Color.RED);
                        }
                    }else {
                        // With no decision yet, the request's author does not get the buttons. For
                        // example, with a current user id of 7, an item whose user_id is 7 hides
                        // them, while one whose user_id is 9 shows them.
                        if(GlobalVariables.usuario.getId() == mDataset.get(position).getUser_id()){
                            holder.clBotones.setVisibility(View.GONE);
                        }else {
                            holder.clBotones.setVisibility(View.VISIBLE);
                        }
                    }
                }else {
                    holder.cl_SolicituReu.setVisibility(View.GONE);
                }
            } else {
                holder.cl_SolicituReu.setVisibility(View.GONE);
            }


            // Verificando si el mensaje es mio o del mentor
            if(GlobalVariables.usuario.getId() == mDataset.get(position).getUser_id()) {
                // Hides both of the other party's bubbles. The file bubble copies cl_other's
                // visibility, which is always GONE at this point.
                holder.cl_other.setVisibility(View.GONE);
                holder.cl_file_other.setVisibility(holder.cl_other.getVisibility());

                // Mi mensaje - Verificando que el texto sea diferente vacio
                if(mDataset.get(position).getTexto() != null && !mDataset.get(position).getTexto().isEmpty()) {
                    // A text bubble needs non-null, non-empty text, so a file-only message shows
                    // just the file bubble.
                    holder.cl_my.setVisibility(View.VISIBLE);
                    holder.txt_mensaje_my.setText(mDataset.get(position).getTexto());
                    holder.txt_fecha_my.setText(mDataset.get(position).getFecha());
                }else {
                    holder.cl_my.setVisibility(View.GONE);
                }

                // File Mi mensaje - Verificando que el texto sea diferente vacio
                if(mDataset.get(position).getFile_name() != null && !mDataset.get(position).getFile_name().isEmpty()) {
                    // The label is whatever GlobalVariables.getFileName returns for the stored
                    // name and 10. The full name stays in the item, and that full name is what a
                    // click passes to DownloadTask.
                    holder.cl_file_my.setVisibility(View.VISIBLE);
                    holder.txt_file_my.setText(GlobalVariables.getFileName(mDataset.get(position).getFile_name(), 10));
                    holder.txt_file_fecha_my.setText(mDataset.get(position).getFecha());
                }else {
                    holder.cl_file_my.setVisibility(View.GONE);
                }

            } else {
                // Same split as the branch above with the sides swapped: the own bubbles are
                // hidden, and the other party's text and file bubbles each depend on their own
                // field.
                holder.cl_my.setVisibility(View.GONE);
                holder.cl_file_my.setVisibility(holder.cl_my.getVisibility());

                // el otro Mensaje
                if(mDataset.get(position).getTexto() != null && !mDataset.get(position).getTexto().isEmpty()) {
                    holder.cl_other.setVisibility(View.VISIBLE);
                    holder.txt_mensaje_other.setText(mDataset.get(position).getTexto());
                    holder.txt_fecha_other.setText(mDataset.get(position).getFecha());
                }else {
                    holder.cl_other.setVisibility(View.GONE);
                }

                if(mDataset.get(position).getFile_name() != null && !mDataset.get(position).getFile_name().isEmpty()) {
                    holder.cl_file_other.setVisibility(View.VISIBLE);
                    holder.txt_file_other.setText(GlobalVariables.getFileName(mDataset.get(position).getFile_name(), 10));
                    holder.txt_file_fecha_other.setText(mDataset.get(position).getFecha());
                }else {
                    holder.cl_file_other.setVisibility(View.GONE);
                }
            }

        }


    }

    /**
     * Streams an OkHttp ResponseBody into a file named fileName inside the folder given by
     * GlobalVariables.empresa.getPath(). It returns true once all bytes are written and flushed,
     * and false on any IOException, which is printed and logged to Crashlytics.
     */
    private static boolean writeResponseBodyToDisk(ResponseBody body, String fileName) {
        try {
            File outputFile = new File(GlobalVariables.empresa.getPath() + File.separator + fileName);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // Copies in 4096-byte chunks. A read may return fewer bytes: for a 10000-byte body
                // it could return 4096, 4096 and 1808, logging running totals of 4096, 8192 and
                // 10000.
                byte[] fileReader = new byte[4096];

                // contentLength() is -1 when the size is unknown, in which case the log reads "of
                // -1" while the copy itself is unaffected.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(outputFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    // read returns -1 only at end of stream; a return of 0 just loops again
                    // without writing.
                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;

                    Log.d("writeResponseBodyToDisk", "file download: " + fileSizeDownloaded + " of " + fileSize);
                }

                outputStream.flush();

                // The finally block runs before this value is returned. If a close there throws
                // IOException, the outer catch turns the result into false.
                return true;
            } catch (IOException e) {
                // Covers failures while opening or copying. For example, a FileOutputStream that
                // cannot be created leaves outputStream null, so the finally block closes only the
                // input stream.
                e.printStackTrace();
                Crashlytics.logException(e);
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // Reached only when a close in the finally block throws, because the inner catch
            // already handles read, write and open failures.
            e.printStackTrace();
            Crashlytics.logException(e);
            return false;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts null entries too; onBindViewHolder meets them with a Snackbar rather than
        // skipping them.
        return mDataset.size();
    }

    /**
     * Static so that the static ViewHolder's listeners can read it. Because the constructor
     * overwrites it, all adapter instances share the last list they were given.
     */
    public static List<MensajeDetalle> mDataset;

}
