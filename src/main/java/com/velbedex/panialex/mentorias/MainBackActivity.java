/*
 * Hosts secondary screens: it reads the "to" extra of the launching intent, places the matching
 * fragment in main_container, and sets which toolbar buttons are visible for it. The activity, its
 * context and its toolbar views are published in static fields, so the static helpers here (GoMsg,
 * ShowToolbarProfile, uploadImage, ShowError, ToolbarBtnsMan, ToolbarMan) act on whichever
 * instance ran onCreate last and fail on null views if none has. Most click handlers, and GoMsg,
 * refuse to act while GlobalVariables.working is non-empty and show that text instead. uploadImage
 * sends the profile form as multipart parts through Retrofit, and ShowToolbarProfile loads a user
 * on a background thread to fill the toolbar profile chip.
 */
package com.velbedex.panialex.mentorias;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.helpers.ApiService;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.velbedex.panialex.mentorias.helpers.PermissionsChecker;
import com.velbedex.panialex.mentorias.helpers.Result;
import com.velbedex.panialex.mentorias.helpers.RetroClient;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.velbedex.panialex.mentorias.view.models.UserProfileCallback;
import com.velbedex.panialex.mentorias.view.models.UserProfileViewModel;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each new instance overwrites the static view fields in onCreate, so code reaching this class
 * statically always sees the views of the most recently created instance, not necessarily the one
 * on screen.
 */
public class MainBackActivity extends AppCompatActivity {

    /**
     * Assigned this in onCreate; a later instance replaces it.
     */
    public static MainBackActivity mainBackActivity;
    TextView txt_window;
    /**
     * Application context captured in onCreate, unlike context below, which is the activity
     * itself.
     */
    public static Context appContex;
    static ConstraintLayout bt_msg;
    static ConstraintLayout bt_search;
    public static ConstraintLayout btn_Attach;
    public static ConstraintLayout clMore;
    public static ConstraintLayout btn_searchThis;
    public static ConstraintLayout btn_back_search;
    public static ConstraintLayout clToolbarProfile;
    public static ImageView imgToolbarProfile;
    public static TextView txtToolbarProfile;
    public static EditText txt_searchThis;
    /**
     * Mirrors the last argument given to ToolbarMan: true while the search bar is shown.
     */
    public static boolean searchMode = false;
    /**
     * Id of the user whose chip is shown in the toolbar; 0 means no profile has loaded yet, and
     * the chip click then only shows an error. Written only at the end of a successful profile
     * load.
     */
    public static int toolbar_user_id = 0;
    /**
     * Set by ShowToolbarProfile and read by the asynchronous load callback, so a load started
     * before ShowToolbarProfile(0) does not bring the chip back.
     */
    static boolean showProfile = false;
    ConstraintLayout tb_bt_back;

    /**
     * The activity itself; the static helpers use it to start activities, get system services and
     * cast back to MainBackActivity.
     */
    static Context context;

    // The main view for showing snackbars
    public static View parentView;
    // The back button
    static View clToolbarBack;
    // The search toolbar
    static View clToolbarSearch;
    // The main progress rotating bar
    public static ProgressBar progress_bar;
    public static PermissionsChecker checker;
    public static FragmentManager fm;

    public static Toolbar toolbar;
    // keep the initial size
    static int px = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a restart is needed the method returns before setContentView, so none of the views
        // or static fields are set up by this instance.
        if (GlobalVariables.chkRestartNeeded()) { return; }

        try {

            GlobalVariables.mainActivo = "MainBack";

            // STATIC Publication
            mainBackActivity = this;

            // The fullscreen flag is set before setContentView so the layout is inflated into a
            // window without the status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main_back);

            // Snackbar
            progress_bar = findViewById(R.id.progress_bar);
            // parentView anchors every Snackbar in this class, so ShowError and the working checks
            // depend on it being set here.
            parentView = findViewById(R.id.parentView);

            txt_window = findViewById(R.id.txt_window);
            bt_msg = findViewById(R.id.cl_msg);
            bt_search = findViewById(R.id.cl_search);
            clMore = findViewById(R.id.clMore);
            // back
            clToolbarBack = findViewById(R.id.inc_tb_main);
            // search
            clToolbarSearch = findViewById(R.id.inc_tb_search);
            btn_searchThis = findViewById(R.id.btStarSearch);
            txt_searchThis = findViewById(R.id.txtSearch);

            btn_back_search = findViewById(R.id.btBackSearch);
            // PERMISSIONS
            checker = new PermissionsChecker(this);

            // From here on the static helpers resolve to this instance.
            context = MainBackActivity.this;
            appContex = getApplicationContext();

            fm = getSupportFragmentManager();

            // Toolbar to show profile picture in rounded cropped circle :-)
            // Toolbar btn profile
            clToolbarProfile = findViewById(R.id.cl_toolbar_profile);
            imgToolbarProfile = findViewById(R.id.imgToolbarUserImage);
            txtToolbarProfile = findViewById(R.id.txtToolbarUserName);

            // Passing 0 hides the profile chip and clears showProfile, so a profile load still
            // pending from an earlier instance will hide the chip instead of showing it.
            ShowToolbarProfile(0);


            // Toolbar Attach btn
            btn_Attach = findViewById(R.id.bt_attach);

            // Toolbar

            boolean showMsg = true;
            // Guests do not get the messages button; if the guest check itself throws, the
            // exception is logged, the app is restarted and the rest of onCreate is skipped.
            try {
                if (GlobalVariables.isInvitado(context)) {
                    showMsg = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                MainActivity.restart();
                return;
            }
            // Default toolbar: only attach and, for non-guests, messages are visible; most routing
            // branches below replace this with their own set.
            ToolbarBtnsMan(false, showMsg, true, false, false);

            // Opens the profile of the user shown in the chip on top of the current content;
            // addToBackStack lets back return to it.
            clToolbarProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    if (MainBackActivity.toolbar_user_id == 0) {
                        ShowError("MainBackActivity.onCreate", "No se encuentra el usuario");
                        return;
                    }
                    UserProfileFragment newFragment = new UserProfileFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("user_id", toolbar_user_id);
                    newFragment.setArguments(bundle);
                    fm
                            .beginTransaction()
                            .replace(R.id.main_container, newFragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
            // Processes the notification params of the intent
            GlobalVariables.haveNotificationParams("FROM_MAIN_BACK", getIntent());
            // extras is null when the intent carries none, which is why each branch checks it
            // before reading "to".
            Bundle extras = getIntent().getExtras();
            // GET MAIN FRAGMENT PARAM
            if (extras != null && extras.getString("to") != null && extras.getString("to").equals("ForoCategoriasFragment")) {
                fm.beginTransaction().replace(R.id.main_container, new ForoCategoriasFragment()).commit();
                ToolbarBtnsMan(false, false, false, false, false);

            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("UserProfileFragment")) {
                // The whole extras bundle becomes the fragment arguments, so the fragment also
                // receives "to" and "allowBack" besides its own keys.
                UserProfileFragment fragment = new UserProfileFragment();
                fragment.setArguments(extras);
                // With allowBack the transaction goes on the back stack, so back pops it rather
                // than reaching the empty-stack path that opens MainActivity.
                if (extras.getBoolean("allowBack", false)) {
                    fm.beginTransaction()
                        .replace(R.id.main_container, fragment)
                        .addToBackStack(null)
                        .commit();
                } else {
                    fm.beginTransaction().replace(R.id.main_container, fragment).commit();
                }
                ToolbarBtnsMan(false, false, false, false, false);

            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("Usuarios")) {
                fm.beginTransaction().replace(R.id.main_container, new UsuariosFragment()).commit();

                // The only route that shows the search button.
                ToolbarBtnsMan(false, false, false, false, true);
            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("PreguntasFragment")) {

                fm.beginTransaction().replace(R.id.main_container, new PreguntasFragment()).commit();
                ToolbarBtnsMan(false, false, false, false, false);

            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("MensajesFragment")) {
                Bundle bundleNew = new Bundle();
                MensajesFragment mensajesFragment = new MensajesFragment();
                // mensaje_id defaults to 0 when the extra is absent.
                bundleNew.putInt("mensaje_id", extras.getInt("mensaje_id", 0));
                mensajesFragment.setArguments(bundleNew);
                fm.beginTransaction().replace(R.id.main_container, mensajesFragment).commit();
                ToolbarBtnsMan(false, false, false, false, false);

            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("MensajesProfile")) {
                // One user messages
                fm.beginTransaction().replace(R.id.main_container, new MensajesFragment()).commit();
                ToolbarBtnsMan(false, false, false, false, false);

            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("MensajeFragment")) {
                // One message
                Log.e("Deprecado", "opcion deprecada, cambiar");
                // Unlike the other routes, this one adds the fragment to the back stack and leaves
                // the default toolbar from onCreate unchanged.
                goMsgDet(extras.getInt("mensaje_id"));
                Log.i("Main back","to mensaje");
            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("Contactanos")) {
                MensajeNewFragment fragment = new MensajeNewFragment();
                Bundle bundle = new Bundle();
                // Same fragment class as the next branch; only the "to" argument passed to it
                // differs.
                bundle.putString("to","Admin");
                fragment.setArguments(bundle);
                fm.beginTransaction().replace(R.id.main_container, fragment).commit();
                ToolbarBtnsMan(false, false, false, false, false);
            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("Promocionar")) {
                MensajeNewFragment fragment = new MensajeNewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("to","Promocionar");
                fragment.setArguments(bundle);
                fm.beginTransaction().replace(R.id.main_container, fragment).commit();
                ToolbarBtnsMan(false, false, false, false, false);
                SetWindowTitle("Promocionar");
            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("Emprendedores")) {
                EmprendedoresFragment fragment = new EmprendedoresFragment();
                fm.beginTransaction().replace(R.id.main_container, fragment).commit();
                ToolbarBtnsMan(false, false, false, false, false);
                SetWindowTitle("Promocionar");
            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("AcercaDe")){
                AcercaDeFragment fragment = new AcercaDeFragment();
                fm.beginTransaction().replace(R.id.main_container, fragment).commit();
                ToolbarBtnsMan(false, false, false, false, false);
                SetWindowTitle("Acerca de");
            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("NoticiaFragment")) {
                // Single noticia
                NoticiaFragment newFragment = new NoticiaFragment();
                newFragment.setArguments(extras);
                fm.beginTransaction().replace(R.id.main_container, newFragment).commit();
                ToolbarBtnsMan(false, false, false, false, false);

            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("NoticiasFragment")) {
                NoticiasFragment newFragment = new NoticiasFragment();
                newFragment.setArguments(extras);
                fm.beginTransaction().replace(R.id.main_container, newFragment).commit();
                ToolbarBtnsMan(false, false, false, false, false);

            } else if (extras != null && extras.getString("to") != null && extras.getString("to").equals("ProformasGruposFragment")) {
                // This route does not call ToolbarBtnsMan, so the default toolbar set earlier in
                // onCreate stays.
                fm.beginTransaction().replace(R.id.main_container, new ProformasGruposFragment()).commit();

            } else {
                // The container stays empty in this case; only a short snackbar reports it.
                Snackbar.make(parentView, "MainBack, no fragment sent", Snackbar.LENGTH_SHORT).show();
            }

            // Toolbar back btn
            tb_bt_back = findViewById(R.id.bt_back);
            // With entries on the back stack it pops one; otherwise it starts MainActivity without
            // finishing this activity, unlike onBackPressed, which finishes it.
            tb_bt_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        try {
                            // If the immediate pop throws, the exception is logged and
                            // MainActivity is started instead, itself guarded so a second failure
                            // is only logged.
                            getSupportFragmentManager().popBackStackImmediate();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Crashlytics.logException(ex);
                            try {
                                startActivity(new Intent(MainBackActivity.this, MainActivity.class));
                            } catch (Exception exx) {
                                exx.printStackTrace();
                                Crashlytics.logException(exx);
                            }
                        }
                    } else {
                        startActivity(new Intent(MainBackActivity.this, MainActivity.class));
                    }
                }
            });

            bt_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    // GoMsg repeats the working check, since it can also be called from outside
                    // this listener.
                    GoMsg();
                }
            });
            bt_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    // Switches to the search bar, which also clears the search text, then focuses
                    // the field and asks for the soft keyboard.
                    ToolbarMan(true);
                    txt_searchThis.requestFocus();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may
                    // decline.
                    imm.showSoftInput(txt_searchThis, InputMethodManager.SHOW_IMPLICIT);
                }
            });

            btn_back_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!GlobalVariables.working.equals("")) {
                        Snackbar.make(parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    ToolbarMan(false);
                }
            });

            // simple default layout man for the toolbar
            ToolbarMan(false);

        } catch (Exception e) {
            // Any failure during setup restarts the app through MainActivity.restart before
            // logging, and onCreate ends there.
            MainActivity.restart();
            Crashlytics.logException(e);
            e.printStackTrace();
            return;
        }

    }

    /**
     * Hides every toolbar button on the current instance, then starts a new MainBackActivity with
     * to=MensajesFragment through the static context, so each call stacks a fresh instance whose
     * onCreate routes to the messages list.
     */
    public static void GoMsg() {
        if (!GlobalVariables.working.equals("")) {
            Snackbar.make(parentView, GlobalVariables.working, Snackbar.LENGTH_LONG).show();
            return;
        }

        ToolbarBtnsMan(false, false, false, false, false);

        Intent intent = new Intent(context, MainBackActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("to", "MensajesFragment");
        intent.putExtras(bundle);
        context.startActivity(intent);
    }
    /**
     * Puts a MensajeFragment for the given id into the container on the back stack; the manager
     * comes from the static context cast to MainBackActivity, which during onCreate is this
     * instance.
     */
    void goMsgDet(int ve_mensaje_det) {
        MensajeFragment newFragment = new MensajeFragment();
        FragmentManager fm = ((MainBackActivity)context).getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putInt("mensaje_id", ve_mensaje_det);
        newFragment.setArguments(bundle);

        fm
            .beginTransaction()
            .replace(R.id.main_container, newFragment)
            .addToBackStack(null)
            .commit();
    }
    /**
     * txt_window is only assigned in onCreate, hence the null check.
     */
    public void SetWindowTitle(String veTitle) {
        if (txt_window!=null) {
            txt_window.setText(veTitle);
        }
    }

    /**
     * Sends the profile form as multipart text parts, adding the image part only when a path is
     * given, and picks the matching ApiService overload. Null or empty strings go out as empty
     * parts with an error log. working is set before the call and cleared in both callbacks, which
     * blocks the guarded handlers while the upload runs.
     */
    public static void uploadImage(int ve_user_id,
                             String ve_nombre,
                             String ve_apellido,
                             String ve_cedula,
                             String ve_f_nacimiento,
                             String ve_celular,
                             String ve_telefono, String ve_direccion,
                             String ve_historia,
                             int ve_departamento_id,
                             int ve_ciudad_id,
                             String ve_skype,
                             String ve_facebook,
                             String ve_twitter,
                             String ve_google,
                             String ve_linkedin,
                             String ve_instagram,
                             String veFilePath) {

        Log.i("Info","path get " + veFilePath);
        GlobalVariables.setWorking(true,progress_bar);
        ApiService service = RetroClient.getApiService();

        // create RequestBody instance from file
        MultipartBody.Part img_perfil = null;
        // The image part is built only for a non-empty path; the same test at the call below
        // chooses the overload, so img_perfil is non-null exactly when it is sent.
        if (null != veFilePath && !veFilePath.isEmpty()) {

            File file = new File(veFilePath);

            Log.i("Info","file.getPath " + file.getPath());

            if (file != null && file.canRead() ) {
            } else {
                Log.e("Exception","file null");
            }

            if (file == null) {
                Log.e("Debug", "263 file is null");
            }
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);

            // MultipartBody.Part is used to send also the actual file name
            img_perfil = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
            Log.i("upload img perfil","con imagen");
        } else {
            Log.i("upload img perfil","sin imagen");
        }
        // Numbers are sent as decimal text, so a user id of 0 goes out as "0".
        RequestBody user_id = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(ve_user_id));
        RequestBody nombre;
        // Example: ve_nombre null or "" produces an empty text part and an error log, and the
        // field is still sent.
        if (null != ve_nombre && !ve_nombre.isEmpty()) {
            nombre = RequestBody.create(MediaType.parse("text/plain"), ve_nombre);
        } else {
            nombre = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","nombre");
        }
        // bodyToString writes the body into a buffer just to log it; a body built from a string
        // writes the same bytes again when the request is sent.
        Log.i("nombre",bodyToString(nombre));

        RequestBody apellido;
        if (null != ve_apellido && !ve_apellido.isEmpty()) {
            apellido = RequestBody.create(MediaType.parse("text/plain"), ve_apellido);
        } else {
            apellido = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","apellido");
        }
        Log.i("apellido",bodyToString(apellido));

        RequestBody cedula;
        if (null != ve_cedula && !ve_cedula.isEmpty()) {
            cedula = RequestBody.create(MediaType.parse("text/plain"), ve_cedula);
        } else {
            cedula = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","cedula");
        }
        Log.i("cedula",bodyToString(cedula));

        RequestBody f_nacimiento;
        if (null != ve_f_nacimiento && !ve_f_nacimiento.isEmpty()) {
            f_nacimiento = RequestBody.create(MediaType.parse("text/plain"), ve_f_nacimiento);
        } else {
            f_nacimiento = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","f_nacimiento");
        }
        Log.i("f_nacimiento",bodyToString(f_nacimiento));

        RequestBody celular;
        if (null != ve_celular && !ve_celular.isEmpty()) {
            celular = RequestBody.create(MediaType.parse("text/plain"), ve_celular);
        } else {
            celular = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","celular");
        }
        Log.i("celular",bodyToString(celular));

        RequestBody telefono;
        if (null != ve_telefono && !ve_telefono.isEmpty()) {
            telefono = RequestBody.create(MediaType.parse("text/plain"), ve_telefono);
        } else {
            telefono = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","telefono");
        }
        Log.i("telefono",bodyToString(telefono));

        RequestBody direccion;
        if (null != ve_direccion && !ve_direccion.isEmpty()) {
            direccion = RequestBody.create(MediaType.parse("text/plain"), ve_direccion);
        } else {
            direccion = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","direccion");
        }
        Log.i("direccion",bodyToString(direccion));

        RequestBody historia;
        if (null != ve_historia && !ve_historia.isEmpty()) {
            historia = RequestBody.create(MediaType.parse("text/plain"), ve_historia);
        } else {
            historia = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","historia");
        }
        Log.i("historia",bodyToString(historia));

        // Department and city ids have no empty check; they are always sent as numbers.
        RequestBody departamento_id = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(ve_departamento_id));
        RequestBody ciudad_id = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(ve_ciudad_id));

        RequestBody skype;
        if (null != ve_skype && !ve_skype.isEmpty()) {
            skype = RequestBody.create(MediaType.parse("text/plain"), ve_skype);
        } else {
            skype = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","skype");
        }
        Log.i("skype",bodyToString(skype));

        RequestBody facebook;
        if (null != ve_facebook && !ve_facebook.isEmpty()) {
            facebook = RequestBody.create(MediaType.parse("text/plain"), ve_facebook);
        } else {
            facebook = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","facebook");
        }
        Log.i("facebook",bodyToString(facebook));

        RequestBody twitter;
        if (null != ve_twitter && !ve_twitter.isEmpty()) {
            twitter = RequestBody.create(MediaType.parse("text/plain"), ve_twitter);
        } else {
            twitter = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","twitter");
        }
        Log.i("twitter",bodyToString(twitter));

        RequestBody google;
        if (null != ve_google && !ve_google.isEmpty()) {
            google = RequestBody.create(MediaType.parse("text/plain"), ve_google);
        } else {
            google = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","google");
        }
        Log.i("google",bodyToString(google));

        RequestBody linkedin;
        if (null != ve_linkedin && !ve_linkedin.isEmpty()) {
            linkedin = RequestBody.create(MediaType.parse("text/plain"), ve_linkedin);
        } else {
            linkedin = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","linkedin");
        }
        Log.i("linkedin",bodyToString(linkedin));

        RequestBody instagram;
        if (null != ve_instagram && !ve_instagram.isEmpty()) {
            instagram = RequestBody.create(MediaType.parse("text/plain"), ve_instagram);
        } else {
            instagram = RequestBody.create(MediaType.parse("text/plain"), "");
            Log.e("Null","instagram");
        }
        Log.i("instagram",bodyToString(instagram));



        Call<Result> resultCall;
        if (null != veFilePath && !veFilePath.isEmpty()) {
            Log.i("File path", "not empty");
            resultCall = service.uploadImage(user_id,nombre,apellido,cedula,f_nacimiento,celular,telefono,direccion,historia,departamento_id,ciudad_id, skype,facebook,twitter,google,linkedin,instagram,img_perfil);
        }
        else {
            Log.i("File path", "null");
            resultCall = service.uploadImage(user_id,nombre,apellido,cedula,f_nacimiento,celular,telefono,direccion,historia,departamento_id,ciudad_id, skype,facebook,twitter,google,linkedin,instagram);
        }

        // enqueue runs the call off the main thread; Retrofit on Android delivers both callbacks
        // on the main thread, which lets them touch views.
        resultCall.enqueue(new Callback<Result>() {
            @Override
            public void onResponse(Call<Result> call, Response<Result> response) {
                // working is cleared before inspecting the result, so the UI is unblocked
                // whichever branch follows.
                GlobalVariables.setWorking(false,progress_bar);
                if(response.isSuccessful()){
                    try {
                        // Success needs both an HTTP 2xx and a body msg of "ok"; a null body or
                        // msg throws here and is reported by the catch as a snackbar.
                        if (response.body().getMsg().equals("ok")) {
                            Log.i("Info", "Upload succes. "+response.raw().toString() +". "+"result = "+new Gson().toJson(response.body()));
                            // On success the edit screen is closed and
                            // UserProfileFragment.imgChange is set.
                            UserProfileEditFragment.goBack();
                            UserProfileFragment.imgChange = true;
                        }
                        else {
                            Snackbar.make(parentView, "Upload fail", Snackbar.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("Exception",response.raw().toString()  + ". " + e.getMessage());
                        GlobalVariables.ShowSnackbar(e.getMessage());
                        Log.i("Info", response.raw().toString() + ". body = " + new Gson().toJson(response.body()) + " ... " + new Gson().toJson(response));
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }

                }else {
                    // Non-2xx responses show a fixed snackbar and send the status message and raw
                    // response to the log and Crashlytics.
                    GlobalVariables.ShowSnackbar("Upload fail 2");
                    Log.e("Exception",response.message()  + ". " + response.raw().toString());
                    Crashlytics.log(response.message() + ". " + response.raw().toString());
                }
            }

            @Override
            public void onFailure(Call<Result> call, Throwable t) {
                // Also runs when the call cannot complete; working is cleared here too so the
                // guards do not stay blocked.
                GlobalVariables.setWorking(false,progress_bar);
                Snackbar.make(parentView, "Upload fail", Snackbar.LENGTH_LONG).show();
                if (t!=null) {
                    Log.e("Exception",t.toString() + ". " +"call  " + call.request().toString());
                }
            }
        });
    }
    // TO GET THE STRING OF A REQUESTBODY
    private static String bodyToString(final RequestBody request) {
        // Returns "" for a null body and "did not work" if writing fails; otherwise the whole body
        // decoded as UTF-8, so it suits the small text parts only.
        try {
            final RequestBody copy = request;
            final Buffer buffer = new Buffer();
            if (copy != null)
                copy.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        }
        catch (final IOException e) {
            return "did not work";
        }
    }
    /**
     * An id of 0 hides the chip at once; any other id sets showProfile and loads the user on a new
     * thread, leaving the chip as it is until the load reports back.
     */
    public static void ShowToolbarProfile(int ve_user_id) {
        if (ve_user_id==0) {
            clToolbarProfile.setVisibility(View.GONE);
            showProfile = false;
        } else {
            showProfile = true;
            Thread thread = new Thread(new ShowUserProfileThread(ve_user_id));
            thread.start();
        }
    }
    /**
     * Carries the user id to the thread and passes it to UserProfileViewModel.fetch; the callback
     * decides whether and how the chip is shown.
     */
    static class ShowUserProfileThread implements Runnable {
        int user_id;
        ShowUserProfileThread(int ve_user_id) {
            user_id = ve_user_id;
        }
        public void run() {
        UserProfileViewModel.fetch(context, new UserProfileCallback() {
            @Override
            public void UserProfileLoaded(Object vs_data, String vsErrorMessage) {
                // A load error or a showProfile cleared in the meantime hides the chip. Example:
                // ShowToolbarProfile(5) then ShowToolbarProfile(0) before the load ends leaves
                // showProfile false, so the result is discarded.
                if (!vsErrorMessage.isEmpty() || !showProfile) {
                    if (!vsErrorMessage.isEmpty()) ShowError("MainBackActivity.UserProfileLoaded 392", vsErrorMessage);
                    clToolbarProfile.setVisibility(View.GONE);
                    return;
                }
                if (vs_data == null) {
                    clToolbarProfile.setVisibility(View.GONE);
                    return;
                }
                try
                {
                    Usuario usuario = (Usuario) vs_data;
                    Log.i("info","px " + String.valueOf(px));
                    clToolbarProfile.setVisibility(View.VISIBLE);
                    // px is computed only once: first from the image view height through dpToPx;
                    // if that is still under 1, as when the view has no height yet, from half the
                    // display width, so a 1080-pixel-wide display passes 540 to dpToPx.
                    if (px < 1 ) {
                        px = GlobalVariables.dpToPx(imgToolbarProfile.getHeight(),context);
                    }
                    if (px < 1) {
                        // fall back to half the display width
                        Point size = new Point();
                        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
                        px = GlobalVariables.dpToPx(size.x/2,context);
                    }
                    // Shows the first name plus the surname initial, so "Ana" "Perez" becomes "Ana
                    // P."; an empty surname makes substring throw, and the catch below hides the
                    // chip.
                    txtToolbarProfile.setText(usuario.getNombre() + " " + usuario.getApellido().substring(0,1) + ".");
                    // Image URL is the company path plus "/storage" plus the user's image path; it
                    // is cropped to a px square, never scaled up, cut to a circle, and falls back
                    // to the blank profile drawable while loading or on error.
                    Picasso.with(context)
                            .load(GlobalVariables.empresa.getPath() + "/storage" + usuario.getImg_perfil())
                            .resize(px,px)
                            .onlyScaleDown()
                            .centerCrop()
                            .error(R.drawable.perfil_blanco)
                            .placeholder(R.drawable.perfil_blanco)
                            .transform(new CircleTransform())
                            .into(imgToolbarProfile);
                    // Stored last, so the chip click only targets a user whose chip was filled
                    // without error.
                    toolbar_user_id = usuario.getId();
                } catch (Exception e) {
                    ShowError("MainBackActivity.UserProfileLoaded 383",e.getMessage());
                    clToolbarProfile.setVisibility(View.GONE);
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        },user_id);
        } }
    /**
     * Shows the message on parentView and logs it tagged with where it came from.
     */
    public static void ShowError(String ve_where_from, String veError) {
        Snackbar.make(parentView, veError, Snackbar.LENGTH_LONG).show();
        Log.e("Snackbar("+ve_where_from+")",veError);
    }


    @Override
    public void onBackPressed() {
        // This activity, not the static context, which may be a later instance.
        goBackMain(getSupportFragmentManager(),this);
    }
    /**
     * With an empty back stack it starts MainActivity and finishes the given context, which must
     * therefore be an Activity; otherwise it pops a single entry.
     */
    public static void goBackMain(FragmentManager fragmentManager, Context context) {
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            Intent intent = new Intent(context, MainActivity.class);
            context.startActivity(intent);

            ((Activity) context).finish();
        } else {
            fragmentManager.popBackStackImmediate();
        }
    }
    /**
     * Sets all five toolbar buttons on every call, each VISIBLE or GONE, so callers pass the
     * complete wanted state. The profile chip can also be changed afterwards by an asynchronous
     * profile load.
     */
    static void ToolbarBtnsMan(boolean veShowProfile, boolean veShowMsg, boolean veShowAttach, boolean veShowMore, boolean veShowSearch) {
        // toolbar profile {clToolbarProfile}
        if (veShowProfile) {
            clToolbarProfile.setVisibility(View.VISIBLE);
        } else {
            clToolbarProfile.setVisibility(View.GONE);
        }
        // toolbar messages btn {bt_msg}
        if (veShowMsg) {
            bt_msg.setVisibility(View.VISIBLE);
        } else {
            bt_msg.setVisibility(View.GONE);
        }
        // toolbar attach btn {btn_Attach}
        if (veShowAttach) {
            btn_Attach.setVisibility(View.VISIBLE);
        } else {
            btn_Attach.setVisibility(View.GONE);
        }
        // toolbar show more btn {clMore}
        if (veShowMore) {
            clMore.setVisibility(View.VISIBLE);
        } else {
            clMore.setVisibility(View.GONE);
        }
        // toolbar search btn {bt_search}
        if (veShowSearch) {
            bt_search.setVisibility(View.VISIBLE);
        } else {
            bt_search.setVisibility(View.GONE);
        }
    }
    /**
     * Swaps the back bar and the search bar; entering search clears the text, and leaving keeps
     * it.
     */
    static void ToolbarMan(boolean enableSearch) {
        searchMode = enableSearch;
        if (enableSearch) {
            clToolbarBack.setVisibility(View.GONE);
            clToolbarSearch.setVisibility(View.VISIBLE);
            txt_searchThis.setText("");
        } else {
            clToolbarBack.setVisibility(View.VISIBLE);
            clToolbarSearch.setVisibility(View.GONE);
        }
    }
}
