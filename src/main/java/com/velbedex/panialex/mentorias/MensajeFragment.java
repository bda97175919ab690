/*
 * Shows one message thread, sends new text or a single attached file to the server, and polls for
 * new messages while the screen is visible. onCreateView reads the thread id and position from the
 * arguments into static fields, which the static load(), loop() and SendMsg() read later, so it
 * must run before any of them. load() fetches the thread on a background thread, and
 * CallbackLoaded rebuilds the list, enables or disables input from estadoMentoria and starts
 * loop(). loop() waits 3 seconds and asks MainFragment.chkMsg for news; CallbackAceptarLoaded
 * reloads when needed, clears looping and schedules the next round. SendMsg posts a multipart
 * request, with the file in filePath when one is pending, and refetches the thread after an "ok"
 * reply.
 */
package com.velbedex.panialex.mentorias;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.adapters.MensajeDetalleListAdapter;
import com.velbedex.panialex.mentorias.helpers.ApiService;
import com.velbedex.panialex.mentorias.helpers.Result;
import com.velbedex.panialex.mentorias.helpers.RetroClient;
import com.velbedex.panialex.mentorias.models.ResponseChkMsg;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.GenericCallbackAceptar;
import com.velbedex.panialex.mentorias.view.models.MensajeDetalleNewCallback;
import com.velbedex.panialex.mentorias.view.models.MensajeDetalleViewModel;
import com.velbedex.panialex.mentorias.view.models.MensajesViewModel;
import com.google.gson.Gson;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pl.aprilapps.easyphotopicker.EasyImage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own callback for thread loads (CallbackLoaded), message sends (CallbackMessageSend)
 * and new-message checks (CallbackAceptarLoaded); references to this instance are kept in static
 * fields so static code can call back into it.
 */
public class MensajeFragment extends Fragment implements GenericCallback, MensajeDetalleNewCallback, GenericCallbackAceptar {

    /**
     * Set in onCreateView and read by static code (load, the SendMsg reply handler, getPath), so
     * it refers to the most recently created view's context.
     */
    static Context context;
    /**
     * Server id of the open thread, read from the "mensaje_id" argument and sent as the mensaje_id
     * part of each message.
     */
    public static int mensaje_id;
    /**
     * Index into MensajesViewModel.mensajes, used to find the other participant and passed on to
     * each fetch.
     */
    public static int mensaje_pos;
    /**
     * Static so the static SendMsg reply handler can clear the box after an "ok" reply.
     */
    static EditText txt_mensaje;
    ImageButton btn_send;
    View v;
    /**
     * Handed to MainFragment.chkMsg by loop(), so each check's reply arrives in
     * CallbackAceptarLoaded.
     */
    static GenericCallbackAceptar callbackAceptar;
    /**
     * True between onStart and onStop; loop() checks it before starting a thread and again after
     * its sleep.
     */
    static  boolean fragmentShowing = false;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Scroll position saved before a poll-driven rebuild; while null, CallbackLoaded scrolls to
     * the newest item instead of restoring.
     */
    static Parcelable recyclerViewState;
    String actualProcess;
    /**
     * Receives CallbackLoaded for fetches started from static code (load and the SendMsg reply
     * handler).
     */
    static GenericCallback thisVar;
    ConstraintLayout btn_attack;
    PopupMenu popupMenuAtach;
    /**
     * Path of the attachment chosen in onActivityResult; an empty value means the next send
     * carries text only.
     */
    static String filePath = "";
    /**
     * "A" enables the input controls in CallbackLoaded; any other value, including the "" default,
     * disables them.
     */
    static String estadoMentoria;
    /**
     * Set when loop()'s thread sends a check and cleared in CallbackAceptarLoaded; while true,
     * loop() starts no new thread, so the next poll waits for the reply.
     */
    static boolean looping = false;
    /**
     * When set, the next check reply reloads the thread even if the server reports no new message;
     * CallbackAceptarLoaded clears it.
     */
    public static boolean updateRequest = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("onCreateView", "ok");
        v = inflater.inflate(R.layout.fragment_mensaje, container, false);
        MainBackActivity.ToolbarBtnsMan(false,false,false, false, false);
        callbackAceptar = this;
        // Cleared so the first load of this thread scrolls to the newest message rather than
        // restoring a position saved for an earlier thread.
        recyclerViewState = null;
        btn_send = (ImageButton) v.findViewById(R.id.btnSend);
        txt_mensaje = (EditText) v.findViewById(R.id.txt_new_msg);
        btn_attack = (ConstraintLayout) v.findViewById(R.id.bt_attach);
        context = this.getContext();
        thisVar = this;
        txt_mensaje.setText("");
        Bundle bundle = this.getArguments();
        // getInt returns 0 for a missing key, so the caller must put both mensaje_id and
        // mensaje_pos in the arguments.
        mensaje_id = bundle.getInt("mensaje_id");
        mensaje_pos = bundle.getInt("mensaje_pos");
        // The "" default keeps the equals("A") test in CallbackLoaded from meeting null; a missing
        // state leaves input disabled.
        estadoMentoria = bundle.getString("estadoMentoria", "");
        ((MainBackActivity)getContext()).SetWindowTitle("");
        // When the current user is the recipient, the toolbar shows the sender's profile;
        // otherwise it shows the recipient's, which is the other participant either way.
        if(MensajesViewModel.mensajes[mensaje_pos].getTo_user_id() == GlobalVariables.usuario.getId()){
            MainBackActivity.ShowToolbarProfile(MensajesViewModel.mensajes[mensaje_pos].getFrom_user_id());
        }else{
            MainBackActivity.ShowToolbarProfile(MensajesViewModel.mensajes[mensaje_pos].getTo_user_id());
        }

        // The busy state set here is cleared by CallbackLoaded once the list is built, or by
        // GoBack on failure.
        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        GlobalVariables.activeForm = GlobalVariables.activeForms.mensajeFragment;

        // Starts the background fetch; its result arrives asynchronously in CallbackLoaded.
        load();

        // The attach menu is built once per instance; picking an item opens the image or the
        // document picker, and both deliver their result to onActivityResult.
        if (popupMenuAtach == null) {
            popupMenuAtach = new PopupMenu(MainBackActivity.context, btn_attack);
            popupMenuAtach.getMenuInflater().inflate(R.menu.menu_atach, popupMenuAtach.getMenu());
            popupMenuAtach.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.m_img:
                            openGallery();
                            break;
                        case R.id.m_file:
                            openDoc();
                            break;
                        default:
                            // Returning false marks an unknown item as not handled.
                            GlobalVariables.ShowSnackbar("No hay opcion");
                            return false;
                    }
                    return true;
                }
            });
        }

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Typed sends need text; attachments go out from onActivityResult with empty text
                // instead.
                if (txt_mensaje.getText().toString().isEmpty()){
                    Snackbar.make(MainBackActivity.parentView, "Debe escribir un mensaje", Snackbar.LENGTH_LONG).show();
                } else {
                    // A non-empty GlobalVariables.working means another operation is running; its
                    // text is shown and this send is dropped.
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
                    SendMsg(mensaje_id, txt_mensaje.getText().toString());
                }
            }
        });

        btn_attack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!GlobalVariables.working.equals("")) {
                    Snackbar.make(MainBackActivity.parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // requestPermissions shows the system dialog and returns at once, so the re-check
                // right after it sees the state from before the user answers; the attach menu
                // opens only once read and write access are both granted.
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            0);
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        Snackbar.make(MainBackActivity.parentView, "No tiene permiso", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }

                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        Snackbar.make(MainBackActivity.parentView, "No tiene permiso", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                }
                popupMenuAtach.show();
            }
        });

        return v;
    }

    /**
     * Static so the poll and send handlers can reload without an instance; it uses the static
     * context, thisVar, mensaje_id and mensaje_pos set by onCreateView. The try covers only
     * starting the thread, not the fetch.
     */
    public static void load(){
        try {
            // Start lengthy operation in a background thread
            new Thread(new Runnable() {
                public void run() {
                    MensajeDetalleViewModel.fetch(context, thisVar, mensaje_id, mensaje_pos);
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The poll is a chain, not a timer: each thread sleeps, sends one check and calls loop()
     * again, which does nothing while looping is true, so the chain resumes from
     * CallbackAceptarLoaded when the reply comes back.
     */
    static void loop(){
            if(fragmentShowing && !looping) {
                new Thread(new Runnable() {
                    public void run() {
                        // Waits 3000 ms between checks, off the main thread.
                        SystemClock.sleep(3000);
                        // Checked again after the sleep because onStop may have run during it.
                        if (!fragmentShowing) {
                            Log.i("loop", "fragment showing false");
                            return;
                        }
                        if(!looping) {
                            looping = true;
                            // The reply is delivered to CallbackAceptarLoaded, which resets
                            // looping and calls loop() for the next round.
                            MainFragment.chkMsg(context, callbackAceptar);
                        }else{
                            Log.i("loop", "looping true");
                        }
                        loop();
                    }
                }).start();
            }
    }

    void openGallery(){
        // Opens the gallery through EasyImage with request code 1010; the choice comes back
        // through onActivityResult.
        EasyImage.openGallery(this, 1010);
    }

    /**
     * Opens the document picker limited to one file with nothing preselected; onActivityResult
     * reads the chosen path from the "SELECTED_DOCS" extra.
     */
    void openDoc(){
        ArrayList<String> docPaths = new ArrayList<>();
        FilePickerBuilder  filePickerBuilder = FilePickerBuilder.getInstance().setMaxCount(1)
                .setSelectedFiles(docPaths)
                .setActivityTheme(R.style.LibAppTheme)
                ;

        filePickerBuilder.pickFile(this);
    }

    private ArrayList<String> photoPaths = new ArrayList<>();

    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {

        try {
            mRecyclerView = (RecyclerView) v.findViewById(R.id.rv_mensaje);
            if (mRecyclerView == null) {
                Snackbar.make(MainBackActivity.parentView, "RecyclerView is empty", Snackbar.LENGTH_SHORT).show();
                Log.e("Error", "RecyclerView is empty");
                return;
            }

            try {
                // The position is saved only when looping is true; a saved state is kept in the
                // static field and restored by later loads until onCreateView clears it.
                if(looping) {
                    recyclerViewState = mRecyclerView.getLayoutManager().onSaveInstanceState();
                    Log.i("Debug", "Save savedInstanceState");
                }
            }catch(Exception e){
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            mRecyclerView.setHasFixedSize(true);
            // A new layout manager and adapter are made on every load, so the scroll position is
            // lost unless restored below.
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new MensajeDetalleListAdapter(MensajeDetalleViewModel.mensajeDetalless, getActivity());
            mRecyclerView.setAdapter(mAdapter);
            if (recyclerViewState  != null ){
                mRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            }else{
                // Without a saved state the list jumps to its last item, the newest message.
                mRecyclerView.scrollToPosition(MensajeDetalleListAdapter.mDataset.size()-1);
            }
            actualProcess = "";

            boolean estadoMenEnabled;
            ConstraintLayout cl_new_msg  = (ConstraintLayout)v.findViewById(R.id.cl_new_msg);
            ConstraintLayout cl_disabled = (ConstraintLayout)v.findViewById(R.id.cl_disabled);
            // Only state "A" keeps the thread writable; otherwise the box shows "La mentoria ha
            // finalizado", both buttons turn grey and cl_disabled is shown over the input row.
            if (estadoMentoria.equals("A")){
                estadoMenEnabled = true;
                btn_attack.setBackground(ContextCompat.getDrawable(context, R.drawable.dw_btn_portada));
                btn_send.setBackground(ContextCompat.getDrawable(context, R.drawable.dw_btn_portada));
                cl_disabled.setVisibility(View.GONE);
            }else{
                estadoMenEnabled = false;
                txt_mensaje.setText("La mentoria ha finalizado");
                btn_attack.setBackground(ContextCompat.getDrawable(context, R.drawable.dw_btn_grey));
                btn_send.setBackground(ContextCompat.getDrawable(context, R.drawable.dw_btn_grey));
                cl_disabled.setVisibility(View.VISIBLE);
            }

            cl_new_msg.setEnabled(estadoMenEnabled);
            txt_mensaje.setEnabled(estadoMenEnabled);
            btn_attack.setEnabled(estadoMenEnabled);
            btn_send.setEnabled(estadoMenEnabled);

        }catch (Exception e){
            // Any failure while building the list shows the exception message and leaves the
            // thread through GoBack.
            Snackbar.make(MainBackActivity.parentView, e.getMessage(), Snackbar.LENGTH_LONG).show();
            Log.e("Error", e.getMessage());
            e.printStackTrace();
            Crashlytics.logException(e);
            GoBack();
        }

        // Reached both after a normal build and after a caught failure.
        GlobalVariables.setWorking(false,MainBackActivity.progress_bar);

        // No-op when the screen is hidden or a check is already pending.
        loop();

    }

    @Override
    public void CallbackMessageSend(Object vs_data, String vsErrorMessage) {

        if (vs_data != null) {
            try {

                ResponseOk responseOk = (ResponseOk)vs_data;
                if (responseOk.getMsg().equals("ok")) {
                    txt_mensaje.setText("");
                    new Thread(new Runnable() {
                        public void run() {
                            // The busy state stays set here; CallbackLoaded clears it when the
                            // refetch completes.
                            MensajeDetalleViewModel.fetch(getContext(), MensajeFragment.this, mensaje_id, mensaje_pos);
                        }
                    }).start();

                } else {
                    Snackbar.make(MainBackActivity.parentView, responseOk.getMsg(), Snackbar.LENGTH_LONG).show();
                    GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
                }
            } catch (Exception e) {
                GlobalVariables.ShowSnackbar(e.getMessage());
                e.printStackTrace();
                Crashlytics.logException(e);
                GoBack();
            }

        }else{
            if (vsErrorMessage != ""){
                Snackbar.make(MainBackActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
            GoBack();
        }
    }

    /**
     * Clears the busy state, resets the toolbar profile with 0 and pops this fragment off the back
     * stack immediately.
     */
    private void GoBack(){
        GlobalVariables.setWorking(false,MainBackActivity.progress_bar);
        MainBackActivity.ShowToolbarProfile(0);
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the active-form marker so code checking GlobalVariables.activeForm no longer sees
        // this screen as open.
        GlobalVariables.activeForm = GlobalVariables.activeForms.dontKnow;
        MainBackActivity.ShowToolbarProfile(0);
    }


    /**
     * Static so onActivityResult and the click handler share it. With a pending file it checks
     * size, extension and type before building the file part; each rejection clears filePath and
     * the busy state and returns without sending.
     */
    public static void SendMsg(int ve_mensaje_id, final String ve_texto){

        GlobalVariables.setWorking(true, MainBackActivity.progress_bar);
        ApiService service = RetroClient.getApiService();

        MultipartBody.Part fileSend = null;

        if (filePath!=null && !filePath.isEmpty()) {
            File file = new File(filePath);

        if (file == null || !file.canRead()) {
            Log.e("Exception", "file null");
        }

            if (file == null){
            Log.e("Debug", "263 file is null");
        }

            // Example: if getFileSizeMb returned 12 and fileSizeSendLimitMb were 10, the send
            // stops with a message naming both numbers.
            long filesize = GlobalVariables.getFileSizeMb(file);

        if (filesize > GlobalVariables.fileSizeSendLimitMb){
            Snackbar.make(MainBackActivity.parentView, "El archivo es muy grande(" + String.valueOf(filesize) + "). Maximo " + String.valueOf(GlobalVariables.fileSizeSendLimitMb) + " Mb.", Snackbar.LENGTH_LONG).show();
            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
            filePath = "";
            return;
        }

        // The extension comes from the file URI; a name such as "notes" with no dot yields an
        // empty extension and is rejected.
        String currentfileExtencion = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if (currentfileExtencion == null || currentfileExtencion.isEmpty()) {
            Snackbar.make(MainBackActivity.parentView, "Hay un problema con el nombre del archivo.", Snackbar.LENGTH_LONG).show();
            Log.i("Extencion", "Hay un problema con el nombre del archivo ");
            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
            filePath = "";
            return;
        }
        // Lowercased so "Foto.JPG" yields "jpg" and passes the list below.
        currentfileExtencion = currentfileExtencion.toLowerCase();
        Log.i("Extencion", " " + currentfileExtencion);

        // Seventeen extensions are accepted: images, office documents, pdf, archives and text;
        // anything else is rejected.
        if (!currentfileExtencion.equals("jpg")
                && !currentfileExtencion.equals("png")
                && !currentfileExtencion.equals("doc")
                && !currentfileExtencion.equals("docx")
                && !currentfileExtencion.equals("xls")
                && !currentfileExtencion.equals("xlsx")
                && !currentfileExtencion.equals("ppt")
                && !currentfileExtencion.equals("pptx")
                && !currentfileExtencion.equals("pdf")
                && !currentfileExtencion.equals("zip")
                && !currentfileExtencion.equals("rar")
                && !currentfileExtencion.equals("txt")
                && !currentfileExtencion.equals("jpeg")
                && !currentfileExtencion.equals("gif")
                && !currentfileExtencion.equals("ods")
                && !currentfileExtencion.equals("odt")
                && !currentfileExtencion.equals("odp")){
            Log.i("MediaType", "Formato no sopoetado.!!! " + Uri.fromFile(file).toString() + ". " +filePath);
            Snackbar.make(MainBackActivity.parentView, "Archivo no soportado.", Snackbar.LENGTH_LONG).show();
            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
            filePath = "";
            return;
        }

        Log.i("Uri.fromFile", Uri.fromFile(file).toString() + ". " + filePath);
        if (MainBackActivity.appContex == null){
            Log.e("Context", "is null");
        }

        Log.i("getMimeType", getMimeType(Uri.fromFile(file).toString()));
        RequestBody requestFile = RequestBody.create(MediaType.parse(getMimeType(Uri.fromFile(file).toString())), file);
        // The part is sent under the form field "file"; its file name is passed through
        // GlobalVariables.StrDeleteSpaces and then removeAccents.
        fileSend = MultipartBody.Part.createFormData("file", GlobalVariables.removeAccents(GlobalVariables.StrDeleteSpaces(file.getName())), requestFile);
    }

        Log.i("sendMsg", "mensaje_id " + ve_mensaje_id +", user_id " + GlobalVariables.usuario.getId()+", mensaje " + ve_texto);
        // Each field goes as its own text/plain part: thread id, current user id, message text and
        // send time.
        RequestBody mensaje_id = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(ve_mensaje_id));
        RequestBody user_id = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(GlobalVariables.usuario.getId()));
        RequestBody mensaje = RequestBody.create(MediaType.parse("text/plain"), ve_texto);
        // The send time is the device's local time in yyyy-MM-dd HH:mm:ss form.
        RequestBody fecha = RequestBody.create(MediaType.parse("text/plain"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
        Call<Result> resultCall;

        // filePath is cleared once a call carrying the file has been built; the early returns
        // above clear it too, so a rejected file is not pending on the next send.
        if (filePath!=null && !filePath.isEmpty()) {
            Log.i("File path", "not empty");
            // The overload with the extra part is used only when a file passed the checks above.
            resultCall = service.sendMsg(mensaje_id, user_id, mensaje, fecha, fileSend);
            filePath = "";
        }else{
            Log.i("File path", "null");
            resultCall = service.sendMsg(mensaje_id, user_id, mensaje, fecha);
        }

        // Retrofit runs the request asynchronously and, on Android, calls back on the main thread,
        // so views can be touched here.
        resultCall.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {

                if (response.isSuccessful()) {
                    try {
                        // A missing body makes getMsg throw, which lands in the catch below with
                        // the busy state cleared.
                        if (response.body().getMsg().equals("ok")) {
                            txt_mensaje.setText("");
                            new Thread(new Runnable() {
                                public void run() {
                                    // On success the busy state stays set until CallbackLoaded
                                    // clears it after the refetch.
                                    MensajeDetalleViewModel.fetch(context, thisVar, ve_mensaje_id, mensaje_pos);
                                }
                            }).start();
                            Log.i("Info", "Upload succes. " + response.raw().toString() + ". result = " + new Gson().toJson(response.body()));
                        } else {
                            Snackbar.make(MainBackActivity.parentView, "Upload fail", Snackbar.LENGTH_LONG).show();
                            GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                        }
                    } catch (Exception e) {
                        Log.e("Exception", response.raw().toString() + ". " + e.getMessage());
                        GlobalVariables.ShowSnackbar(e.getMessage());
                        Log.i("Info", response.raw().toString() + ". body = " + new Gson().toJson(response.body()) + " ... " + new Gson().toJson(response));
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                    }
                } else {
                    Snackbar.make(MainBackActivity.parentView, "Upload fail 2", Snackbar.LENGTH_LONG).show();
                    Log.e("Exception", response.message() + ". " + response.raw().toString());
                    GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // Network failure or an unparseable reply clears the busy state so the user can
                // try again.
                GlobalVariables.setWorking(false, MainBackActivity.progress_bar);
                Snackbar.make(MainBackActivity.parentView, "Upload fail", Snackbar.LENGTH_LONG).show();

                if (t != null) {
                    Log.e("Exception", t.toString() + ". call  " + call.request().toString());
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode == Activity.RESULT_OK){
            Log.i("Activity result", "ok, requestCode " + requestCode);
            // 234: document picker, otherwise image picker
            if (requestCode == 4972 || requestCode == 234){

                if (requestCode == 234){
                    ArrayList<String> docPaths = data.getStringArrayListExtra("SELECTED_DOCS");
                    if (docPaths != null && docPaths.size() == 1) {
                        filePath = docPaths.get(0);
                        Log.i("File picket", filePath +". array count " + docPaths.size());
                    }
                }else {
                    // The image result carries a content URI in data; getPath maps it to a file
                    // path through MediaStore.
                    Uri selectedImageUri = data.getData();
                    String filemanagerstring = selectedImageUri.getPath();
                    String selectedImagePath = getPath(selectedImageUri);

                    // Without a resolvable path nothing is stored and the method returns before
                    // the automatic send.
                    if(selectedImagePath == null){
                        Log.i("selectedImagePath", "null");
                        GlobalVariables.ShowSnackbar("Fuente no aun soportada");
                        return;
                    }else{
                        Log.i("selectedImagePath", selectedImagePath);
                        filePath = selectedImagePath;
                    }

                    // The lines from here to the end of this branch only write to the log.
                    if (filemanagerstring != null) {
                        Log.i("filemanagerstring", filemanagerstring);
                    }else{
                        Log.i("filemanagerstring", "null");
                    }

                    if (selectedImageUri != null) {
                        Log.i("selectedImageUri", selectedImageUri.toString());
                    }else{
                        Log.i("selectedImageUri", "null");
                    }

                    if (selectedImagePath != null) {
                        System.out.println(selectedImagePath);
                    }else{
                        System.out.println("selectedImagePath is null");
                    }

                    if (filemanagerstring != null) {
                        System.out.println(filemanagerstring);
                    }else{
                        System.out.println("filemanagerstring is null");
                    }
                    if (selectedImagePath != null) {
                        System.out.println("selectedImagePath is the right one for you!");
                    } else {
                        System.out.println("filemanagerstring is the right one for you!");
                    }
                }
            }
        }

        // A chosen attachment is sent at once as a message with empty text. A cancelled pick leaves
        // no file, so nothing is sent.
        if (!filePath.isEmpty()) SendMsg(mensaje_id, "");
    }

    /**
     * Reads the MediaStore DATA column of the first row. Returns null when the resolver gives no
     * cursor, a cursor without rows or one without that column.
     */
    public String getPath(Uri uri){
        String selectedImagePath = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        // Uses the static context, so onCreateView must have run first.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // A missing column gives -1 and moveToFirst is false for an empty cursor; both leave
            // the result null.
            if (column_index >= 0 && cursor.moveToFirst())
                selectedImagePath = cursor.getString(column_index);
            cursor.close();
        }
        return selectedImagePath;
    }

    /**
     * Maps a URL's extension to a MIME type through MimeTypeMap; for example ".../a.pdf" gives
     * "pdf" and then "application/pdf". Returns null when the extension has no known type,
     * including an empty extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null && !extension.isEmpty()) {
            Log.i("extension", extension);
        }else{
            Log.i("extension", "null");
        }
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
            if (type == null) {
                Log.i("type", "null");
            }else{
                Log.i("type", type);
            }
        }

        return type;
    }

    @Override
    public void CallbackAceptarLoaded(Object vs_data, String vsErrorMessage) {

        if (vs_data != null) {
            try {
                ResponseChkMsg responseChkMsg = (ResponseChkMsg)vs_data;
                // updateRequest alone triggers a reload whenever the cast reply is non-null; it is
                // cleared before load() so one request causes one reload.
                if (responseChkMsg != null && (responseChkMsg.getNuevo_mensaje() != null && responseChkMsg.getNuevo_mensaje().equals("si") || updateRequest)){
                    updateRequest = false;
                    load();
                }
            } catch (Exception e) {
                // When the reply is not a ResponseChkMsg, the nested handlers try to show it as a
                // ResponseOk message, then as plain text, then only the exception text.
                try{
                    GlobalVariables.ShowSnackbar(((ResponseOk)vs_data).getMsg() + " - " + e.getMessage());
                }catch(Exception e2){
                    try{
                        GlobalVariables.ShowSnackbar(vs_data.toString() + " - " + e2.getMessage());
                    }catch(Exception e3){
                        GlobalVariables.ShowSnackbar(e3.getMessage());
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }
        }else{
            if (vsErrorMessage != ""){
                Snackbar.make(MainActivity.parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
            }
            actualProcess = "";
        }
        // Cleared on every path so the poll chain never stalls waiting for this reply.
        looping = false;
        loop();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("onStart", "ok");
        fragmentShowing = true;
        // Cleared so a new chain can start even if a check sent before onStop never answered.
        looping = false;
        loop();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("onStop", "ok");
        // A sleeping poll thread sees this after its sleep and stops without sending a check.
        fragmentShowing = false;
    }


    /**
     * True when the last completely visible row is at or beyond the last item; with 10 items and
     * row 9 visible, 9 >= 9 is true. An empty list gives -1 >= -1, also true.
     */
    boolean isLastVisible() {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) mRecyclerView.getLayoutManager());
        int pos = layoutManager.findLastCompletelyVisibleItemPosition();
        int numItems = mRecyclerView.getAdapter().getItemCount();
        return (pos >= numItems - 1);
    }
}
