/*
 * Main screen reached after login. It sets up the toolbar, drawer and message button, then opens a
 * first destination chosen from the launching intent's extras. Most destinations are a
 * MainBackActivity started with a "to" string in its extras, plus ids such as mensaje_id or
 * user_id; the home screen is placed here as a fragment in main_container. Static fields such as
 * parentView, progress_bar, imgDotNewMsg, context and UIHandler let other code post UI work,
 * toggle the new-message dot or call restart without an instance. They point at the views and
 * context of the latest MainActivity whose onCreate ran.
 */
package com.velbedex.panialex.mentorias;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.helpers.CircleTransform;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    public static View parentView;
    /**
     * When non-empty, onCreate shows it and finishes right away instead of building the screen;
     * nothing in this class resets it.
     */
    public static String errorUsuarioExit = "";

    Toolbar toolbar;
    ImageView imgTitle;
    NavigationView navView;
    DrawerLayout drawerLayout;
    public static ProgressBar progress_bar;
    ConstraintLayout bt_msg;
    TextView txt_window;
    /**
     * Static so that ShowNewMessageEnable can reach the dot without an activity instance; it holds
     * the view of the latest created activity.
     */
    static ImageView imgDotNewMsg;
    /**
     * Set in onCreate and used by restart() both to start SplashActivity and, cast to Activity, to
     * finish this screen.
     */
    static Context context;

    //variables para hacer trabajar.
    static public Handler UIHandler;
    static {
        // Created once when the class loads and bound to the main looper, so runOnUI can be called
        // from any thread to run work on the UI thread.
        UIHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts the runnable to the main thread's queue. It runs later, not before this call returns,
     * even when called from the main thread.
     */
    static public void runOnUI(Runnable runnable) {
        UIHandler.post(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //si es correcto el login y sino reiniciamos la aplicación
        if (!GlobalVariables.chkRestartNeeded()){
            //propia para la actividad main
            try {
                context = this;

                // Checked before setContentView, so in this case the layout is never inflated.
                if (!errorUsuarioExit.isEmpty()){
                    Log.i("MainActivity", "Error usuario exit");
                    GlobalVariables.ShowSnackbar(errorUsuarioExit);
                    finish();
                    return;
                }

                GlobalVariables.mainActivo = "Main";

                // The fullscreen flag is set before the layout is inflated. Any exception thrown
                // anywhere in this setup sends the app through restart().
                this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setContentView(R.layout.activity_main);
                Fabric.with(this, new Crashlytics());

                // Runs after setContentView because it looks up the toolbar in the inflated
                // layout.
                ToolbarLoader();

                parentView = findViewById(R.id.parentView);
                progress_bar = (ProgressBar) findViewById(R.id.progress_bar);

                bt_msg = (ConstraintLayout) findViewById(R.id.cl_msg);
                txt_window = (TextView) findViewById(R.id.txt_window);
                imgTitle = (ImageView) findViewById(R.id.imgTitle);
                imgDotNewMsg = (ImageView)findViewById(R.id.imgEstadoMsg);

                drawerLayout = findViewById(R.id.drawer_layout);

                navView = (NavigationView) findViewById(R.id.navview);
                navView.setNavigationItemSelectedListener(this);

                //verificamos si viene desde una notificación
                Bundle b = getIntent().getExtras();
                // The destination is picked in order. "MensajeFragment" with a mensaje_id above 0
                // opens one message. "MensajesFragment", or "MensajeFragment" without a positive
                // id, opens the message list with that id, or 0 when it is absent.
                // "ProformasGruposFragment" opens the groups screen, and anything else, including
                // no extras, shows home. For example to=MensajeFragment with mensaje_id=0 falls to
                // the second branch and calls GoMsg(0).
                if (b != null && b.getString("to", "").equals("MensajeFragment") && b.getInt("mensaje_id", 0) > 0) {

                    Log.i("Main 168", "to mensaje");
                    GoMsgDet(b.getInt("mensaje_id"));

                } else if (b != null && (b.getString("to", "").equals("MensajesFragment") || b.getString("to", "").equals("MensajeFragment"))) {

                    GoMsg(b.getInt("mensaje_id", 0));
                    Log.i("Main 180", "to mensajes");

                } else if (b != null && b.getString("to", "").equals("ProformasGruposFragment")) {

                    goProformasGrupos();
                }
                //si no se envío el parametro de destino se lleva a la página de inicio
                else {
                    GoHome();
                    Log.i("Main 418", "home");
                }

                //oculto el botón del globo
                if (GlobalVariables.isInvitado(context)) {
                    // Guests lose the message button and four drawer items: proformas, messages,
                    // promote and users.
                    bt_msg.setVisibility(View.GONE);

                    Menu navMenu = navView.getMenu();

                    navMenu.findItem(R.id.ml_proformas).setVisible(false);
                    navMenu.findItem(R.id.ml_mensajes).setVisible(false);
                    navMenu.findItem(R.id.ml_promocionarEmprendimiento).setVisible(false);
                    navMenu.findItem(R.id.ml_usuarios).setVisible(false);

                } else {
                    // For other users the message button opens the message list with id 0, unless
                    // the app is busy.
                    bt_msg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (GlobalVariables.working.equals("")) {
                                GoMsg(0);
                            } else {
                                GlobalVariables.ShowSnackbar(GlobalVariables.working);
                            }
                        }
                    });
                }

                GlobalVariables.haveNotificationParams("FROM_MAIN", getIntent());

            } catch (Exception ex) {
                // Any failure in setup restarts through SplashActivity; restart is called before
                // the stack trace is printed and logged.
                restart();
                ex.printStackTrace();
                Crashlytics.logException(ex);
            }

        }

    }

    /**
     * Each drawer item builds an intent for MainBackActivity whose "to" extra names the screen.
     * After the switch that intent is started and the drawer is closed. The result is true for
     * every item except logout.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        boolean result = true;
        Fragment fragment = null;
        boolean goFragment = false;
        Intent i = null;
        Bundle b = new Bundle();

        switch (menuItem.getItemId()){

            case R.id.ml_proformas:
                i = new Intent(this, MainBackActivity.class);
                b.putString("to", "ProformasGruposFragment");
                i.putExtras(b);
                break;

            case R.id.ml_foro:
                i = new Intent(this, MainBackActivity.class);
                b.putString("to", "ForoCategoriasFragment");
                i.putExtras(b);
                break;

            case R.id.ml_mensajes:
                i = new Intent(this, MainBackActivity.class);
                Bundle b2 = new Bundle();
                b2.putString("to", "MensajesFragment");
                i.putExtras(b2);
                break;

            case R.id.ml_contactanos:
                i = new Intent(this, MainBackActivity.class);
                Bundle b3 = new Bundle();
                b3.putString("to", "Contactanos");
                i.putExtras(b3);
                break;

            case R.id.ml_promocionarEmprendimiento:

                i = new Intent(this, MainBackActivity.class);
                Bundle b4 = new Bundle();
                b4.putString("to", "Promocionar");
                i.putExtras(b4);
                break;

            case R.id.ml_perfil:
                i = new Intent(this, MainBackActivity.class);
                Bundle b5 = new Bundle();
                // Passes the current user's id as user_id, the same extras the profile picture in
                // the drawer header sends.
                b5.putInt("user_id", GlobalVariables.usuario.getId());
                b5.putString("to", "UserProfileFragment");
                i.putExtras(b5);
                break;

            case R.id.ml_usuarios:
                i = new Intent(this, MainBackActivity.class);
                Bundle b6 = new Bundle();
                b6.putInt("", GlobalVariables.usuario.getId());
                b6.putString("to", "Usuarios");
                i.putExtras(b6);
                break;

            case R.id.ml_preguntas:
                i = new Intent(this, MainBackActivity.class);
                b.putString("to", "PreguntasFragment");
                i.putExtras(b);
                break;

            case R.id.ml_acercaDe:
                i = new Intent(this, MainBackActivity.class);
                Bundle b7 = new Bundle();
                b7.putString("to", "AcercaDe");
                i.putExtras(b7);
                break;

            // Returns false without closing the drawer, because restart() replaces the task
            // anyway. deleteInstanceId blocks and refuses the main thread, so it runs on its own
            // thread, and the restart, which ends the process, follows it.
            case R.id.ml_logout:
                GlobalVariables.LogOutUser();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Delete Instance ID token
                            if (FirebaseInstanceId.getInstance() != null){
                                FirebaseInstanceId.getInstance().deleteInstanceId();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }

                        // The restart is posted back to the main thread because it starts an
                        // activity and finishes this one. It runs whether deleteInstanceId
                        // returned or threw IOException.
                        runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                restart();
                            }
                        });
                    }
                }).start();
                return false;

            default:
                break;
        }

        if (goFragment){
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();

            menuItem.setChecked(true);
            getSupportActionBar().setTitle(menuItem.getTitle());
        }

        // An id that matches no case leaves i null, so that item only closes the drawer.
        if (i != null){
            startActivity(i);
        }

        drawerLayout.closeDrawers();

        return result;
    }

    /**
     * Replaces main_container without a back stack entry, so onBackPressed sees a count of 0 while
     * home is shown.
     */
    public void GoHome(){
        MainFragment newFragment = new MainFragment();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.main_container, newFragment).commit();
    }

    /**
     * Opens the message list in MainBackActivity with mensaje_id. The message button passes 0, and
     * notifications without an id pass 0 too. While the app is busy it only shows a Snackbar.
     */
    public void GoMsg(int ve_mensaje_id){
        if (!GlobalVariables.working.equals("")){
            Snackbar snackbar = Snackbar.make(parentView, GlobalVariables.working, Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        else {
            Intent i = new Intent(this, MainBackActivity.class);
            Bundle b = new Bundle();

            b.putString("to", "MensajesFragment");
            b.putInt("mensaje_id", ve_mensaje_id);
            i.putExtras(b);
            startActivity(i);
        }
    }

    /**
     * Unlike GoMsg, this does not check the busy state before starting the activity.
     */
    public void goProformasGrupos() {
        Intent i = new Intent(this, MainBackActivity.class);
        Bundle b = new Bundle();

        b.putString("to", "ProformasGruposFragment");
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Opens a single message by id; onCreate calls it only with an id above 0.
     */
    public void GoMsgDet(int ve_mensaje_id){

        Log.i("Main 418", "to mensaje");

        Intent i = new Intent(this, MainBackActivity.class);
        Bundle b = new Bundle();

        b.putString("to", "MensajeFragment");

        b.putInt("mensaje_id", ve_mensaje_id);
        i.putExtras(b);
        startActivity(i);
    }


    /**
     * While the app is busy, every menu item, including the drawer icon, only shows the busy
     * message and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        if (!GlobalVariables.working.isEmpty()) {
            Snackbar snackbar = Snackbar.make(parentView, GlobalVariables.working, Snackbar.LENGTH_LONG);
            snackbar.show();
        } else {

            //seleccionar el item presionado y tomas una acción según corresponda
            switch (item.getItemId()) {

                // The home icon opens the drawer and fills its header from GlobalVariables each
                // time. The name shown is the first name, the first letter of the surname and a
                // period, so "Ana" and "Perez" become "Ana P.".
                case android.R.id.home:

                    drawerLayout.openDrawer(Gravity.START);


                    ImageView imgMenuUser = (ImageView) findViewById(R.id.imgMenuUser);
                    TextView txtMenuUsername = (TextView) findViewById(R.id.txtMenuUserName);
                    TextView txtMenuEmail = (TextView) findViewById(R.id.txtMenuEmail);
                    TextView txtRol = (TextView) findViewById(R.id.txtNavViewRol);

                    int imageWidth = 0;

                    // The image size starts at 200 and is then replaced by the display width
                    // passed through GlobalVariables.dpToPx. If reading the display or converting
                    // throws, the last value assigned stays, for example 200 when getSize fails.
                    if (imageWidth < 1) {
                        imageWidth = 200;

                        try {
                            Point size = new Point();
                            WindowManager w = (WindowManager) this.getSystemService(WINDOW_SERVICE);
                            w.getDefaultDisplay().getSize(size);
                            imageWidth = size.x;

                            imageWidth = GlobalVariables.dpToPx(imageWidth, this);
                        }
                        catch (Exception ex){

                        }
                    }

                    // The picture URL is the company path, then "/storage", then the user's
                    // img_perfil. The image is resized to a square of imageWidth, only ever
                    // shrunk, centre-cropped and made circular, with perfil_blanco shown while
                    // loading and on error. Without a company path nothing is loaded and the
                    // header keeps its current image.
                    if (GlobalVariables.empresa.getPath() != null && !GlobalVariables.empresa.getPath().isEmpty()) {
                        Picasso.with(this).
                                load(GlobalVariables.empresa.getPath() + "/storage" + GlobalVariables.usuario.getImg_perfil()).
                                resize(imageWidth, imageWidth).
                                onlyScaleDown().
                                centerCrop().
                                error(R.drawable.perfil_blanco).
                                placeholder(R.drawable.perfil_blanco).
                                transform(new CircleTransform()).
                                into(imgMenuUser);
                    }
                    else{
                        Log.e("Error", "GlobalVariables.empresa.getPath() is null");
                    }

                    txtMenuUsername.setText(GlobalVariables.usuario.getNombre() + " " + GlobalVariables.usuario.getApellido().substring(0, 1) + ".");
                    txtMenuEmail.setText(GlobalVariables.usuario.getEmail());

                    txtRol.setText(GlobalVariables.getRolDes(GlobalVariables.usuario));

                    // The listener is set again each time the drawer opens; it opens the same
                    // profile screen as the ml_perfil drawer item.
                    imgMenuUser.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(MainActivity.this, MainBackActivity.class);
                            Bundle b5 = new Bundle();
                            b5.putInt("user_id", GlobalVariables.usuario.getId());
                            b5.putString("to", "UserProfileFragment");
                            i.putExtras(b5);
                            startActivity(i);
                        }
                    });

                    result = true;
                    break;

                default:
                    result = super.onOptionsItemSelected(item);
            }
        }

        return result;

    }

    /**
     * setSupportActionBar must come before getSupportActionBar, which then returns this toolbar's
     * action bar. The menu icon set here is the home item handled in onOptionsItemSelected.
     */
    void ToolbarLoader(){
        toolbar = (Toolbar)findViewById(R.id.main_toolbar);

        //this removes the default title that is provided.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
    }

    /**
     * An empty title shows the logo image and hides the text; any other value hides the logo and
     * shows the title in txt_window.
     */
    public void SetWindowTitle(String veTitle){

        if (veTitle.isEmpty()){
            imgTitle.setVisibility(View.VISIBLE);
            txt_window.setVisibility(View.GONE);
        }
        else {
            imgTitle.setVisibility(View.GONE);
            txt_window.setVisibility(View.VISIBLE);

            //si existe el textview de titulo se actualiza
            if (txt_window != null) {
                txt_window.setText(veTitle);
            }
        }
    }

    /**
     * With no fragment back stack entries the back press is ignored, so the back button does not
     * close this activity. Otherwise the default handling pops the top entry.
     */
    @Override
    public void onBackPressed() {

        int backstack = getSupportFragmentManager().getBackStackEntryCount();

        if (backstack == 0) {
            Log.i("Backstact", "no more back");
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Can be called from any thread: the visibility change is posted through runOnUI, and
     * imgDotNewMsg is checked again when the runnable runs. Errors are logged and sent to
     * Crashlytics instead of being thrown.
     */
    static public void ShowNewMessageEnable(boolean veEnable){

        try {
            //si existe el imgDotNewMsg lo muestra u oculta según veEnable
            if (imgDotNewMsg != null) {
                if (veEnable) {
                    runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            if (imgDotNewMsg != null) {
                                imgDotNewMsg.setVisibility(View.VISIBLE);
                            }
                            Log.i("New message", "in Main");
                        }
                    });
                } else {
                    runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            if (imgDotNewMsg != null) {
                                imgDotNewMsg.setVisibility(View.GONE);
                            }
                            Log.i("No new message", "in Main");
                        }
                    });

                }
            }
        }catch (Exception e){
            Log.e("Error", "ShowNewMessageEnable. " + e.getMessage());

            e.printStackTrace();
            Crashlytics.logException(e);
        }

    }

    /**
     * Starts SplashActivity with a "logout" extra as the root of a new, cleared task, then
     * finishes the activity held in context. If that throws, for example when context is still
     * null because no MainActivity has run onCreate, the app calls System.exit(0).
     */
    public static void restart() {

        try {
            Intent i = new Intent(context, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            i.putExtra("logout", true);

            context.startActivity(i);
            ((Activity)context).finish();
        }
        catch (Exception ex){
            ex.printStackTrace();
            Crashlytics.logException(ex);

            //si no anda hacemos un system.exit (matar la app
            try {
                System.exit(0);
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(ex);
            }
        }

    }

}
