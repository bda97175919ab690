/*
 * Splash screen that loads startup data in stages and then decides where the app goes. onCreate
 * asks EmpresasViewModel for the empresa list, and CallbackLoaded checks that list against the
 * stored empresa and calls onCreate2, which requests cities and departments once an empresa
 * exists. The two load callbacks set flags, and only when both are true do wakeUp and Go pick a
 * WhereToGo target: fetch the user and open MainActivity, show the empresa picker, or call
 * EmpresasViewModel.fetch on a background thread. Screen views and notification targets live in
 * static fields shared with the static helper and with UserProfileLoaded, which builds
 * MainActivity's extras from them.
 */
package com.velbedex.panialex.mentorias;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.velbedex.panialex.mentorias.models.Empresa;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.velbedex.panialex.mentorias.view.models.CiudadesCallback;
import com.velbedex.panialex.mentorias.view.models.CiudadesViewModel;
import com.velbedex.panialex.mentorias.view.models.DepartamentosCalback;
import com.velbedex.panialex.mentorias.view.models.DepartamentosViewModel;
import com.velbedex.panialex.mentorias.view.models.EmpresasViewModel;
import com.velbedex.panialex.mentorias.view.models.GenericCallback;
import com.velbedex.panialex.mentorias.view.models.UserProfileCallback;
import com.velbedex.panialex.mentorias.view.models.UserProfileViewModel;

/**
 * The activity passes itself as both context and callback to each view-model call it makes, so the
 * replies come back through the four interface methods below.
 */
public class SplashActivity extends AppCompatActivity implements GenericCallback, DepartamentosCalback, CiudadesCallback, UserProfileCallback {
    /**
     * These are public static so the static mostrarErrorTxt and other classes can reach them. They
     * are bound in onCreate, so mostrarErrorTxt called before that point would hit a null
     * txtMsgError.
     */
    public static View parentView;
    public static ProgressBar progress_bar;
    public static TextView txtMsgError;
    /**
     * Navigation target read by UserProfileLoaded. The defaults ("" and 0) add no target extras,
     * and because they are static they persist across splash instances within one process.
     */
    public static String to = "";
    public static int mensaje_id = 0;
    public static int proformaGrupo_id = 0;
    public static int proforma_id = 0;
    public static int mentoria_nro = 0;
    ProgressBar splashProgressBar;
    /**
     * Both must be true before any routing happens. Each is set only by its own success callback
     * and is never reset.
     */
    Boolean departamentosLoaded = false;
    Boolean ciudadesLoaded = false;
    String TAG = "SplasActivity";
    /**
     * Set once onCreate2 has issued the city and department requests. After that, onCreate2 no
     * longer waits for an empresa.
     */
    boolean threadempresa = false;
    /**
     * Go opens the messages screen only when both of these differ from their initial empty
     * literal.
     */
    String notificationMsgBody = "";
    String notificationMsgTitle = "";
    /**
     * Cleared only after a list has been matched against a stored empresa. Once it is false, every
     * later list sends CallbackLoaded to the picker branch.
     */
    boolean empresaLogin = true;

    /**
     * Routing target chosen by wakeUp and CallbackLoaded and consumed by Go. goDontKnow matches no
     * case, so Go does nothing with it.
     */
    WhereToGo whereToGo = WhereToGo.goDontKnow;

    @Override
    public void CiudadesLoaded(Object vs_data, String vsErrorMessage) {
        // An empty message means success, so it must never be null. On error the flag stays false,
        // routing never starts and the error is shown on the splash.
        if (!vsErrorMessage.isEmpty()) {
            mostrarErrorTxt(vsErrorMessage);
            Log.e(TAG, "Error 42. " + vsErrorMessage);
        } else {
            ciudadesLoaded = true;
            wakeUp();
            Go();
        }
    }

    /**
     * Mirrors CiudadesLoaded. Whichever of the two succeeds second makes FinishLoading true, so
     * only that call's wakeUp and Go do any routing.
     */
    @Override
    public void DepartamentosLoaded(Object vs_data, String vsErrorMessage) {
        if (!vsErrorMessage.isEmpty()) {
            mostrarErrorTxt(vsErrorMessage);
            Log.e(TAG, "Error 56. " + vsErrorMessage);
        } else {
            departamentosLoaded = true;
            wakeUp();
            Go();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean logout = getIntent().getBooleanExtra("logout", false);

        if (logout) {
            // Schedule a restart of the splash screen and kill the process
            Intent mStartActivity = new Intent(this, SplashActivity.class);
            int mPendingIntentId = 0;
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The process exits before the alarm fires. The splash then restarts in a fresh
            // process, with every static field at its default and no logout extra, so it takes the
            // normal path.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        } else {

            GlobalVariables.haveNotificationParams("FROM_SPLASH", getIntent());

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // When the shared closeApp flag is set, the activity finishes and the process exits
            // without inflating any layout.
            if (GlobalVariables.closeApp) {
                Log.d("Close", "App");
                finish();
                System.exit(0);
            } else {
                setContentView(R.layout.activity_splash);
                GlobalVariables.instance = GlobalVariables.getInstance(this);
                parentView = findViewById(R.id.parentView);
                txtMsgError = findViewById(R.id.txtMsgError);
                progress_bar = findViewById(R.id.progress_bar);
                splashProgressBar = findViewById(R.id.progress_bar_splash);

                // Kept hidden until a load fails and mostrarErrorTxt shows it.
                txtMsgError.setVisibility(TextView.GONE);

                EmpresasViewModel.getEmpresas(this, this);
            }
        }
    }

    // Waits until the empresa is set before loading cities and departments
    void onCreate2() {

        // Polls: while no empresa is set, a background thread sleeps one second and calls
        // onCreate2 again. For example, if the empresa appears 2.5 s after the first call, the
        // retry at about 3 s issues the requests, from that background thread.
        if (GlobalVariables.empresa == null && !threadempresa) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("empresa", "is null");
                        Thread.sleep(1000);
                        onCreate2();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            }).start();
        } else {
            threadempresa = true;
            CiudadesViewModel.getCiudades(this, this);
            DepartamentosViewModel.getDepartamentos(this, this);
        }
    }

    /**
     * Acts only once both lists are loaded. goMain needs a stored empresa with an id above 0 and a
     * user id above 0; otherwise the target becomes goEmpresas, unless CallbackLoaded already
     * chose the picker.
     */
    void wakeUp() {
        Log.i("Splash", "wakeup FinishLoading = " + Boolean.toString(FinishLoading()) +
                ", ciudadesLoaded = " + Boolean.toString(ciudadesLoaded) +
                ", departamentosLoaded = " + Boolean.toString(departamentosLoaded));
        if (FinishLoading()) {
            if (GlobalVariables.getEmpresa() != null && GlobalVariables.getEmpresa().getId() > 0) {
                if (GlobalVariables.usuario.getId() > 0) {
                    whereToGo = WhereToGo.goMain;
                    // Calling Go here runs goMain at once and resets whereToGo to goDontKnow. The
                    // Go call the load callback makes right afterwards then matches no case, so
                    // the user is not fetched twice.
                    Go();
                } else {
                    if (whereToGo != WhereToGo.goEmpresasFragment) whereToGo = WhereToGo.goEmpresas;
                }
            } else {
                if (whereToGo != WhereToGo.goEmpresasFragment) whereToGo = WhereToGo.goEmpresas;
            }
        }
    }

    boolean FinishLoading() {
        return departamentosLoaded && ciudadesLoaded;
    }

    void Go() {

        if (FinishLoading()) {

            // A pending notification takes precedence over whereToGo: it skips the user fetch and
            // opens MainBackActivity on the messages screen.
            if(notificationMsgBody != "" && notificationMsgTitle != "") {

                Log.i(TAG, "going to message");

                Intent newActivity = new Intent(this, MainBackActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("to", "MensajesFragment");
                newActivity.putExtras(bundle);
                startActivity(newActivity);
                finish();
            } else {
                switch (whereToGo) {
                    case goMain:
                        whereToGo = WhereToGo.goDontKnow;
                        //Go to the MainActivity and destruct the previous
                        GetUserAndGoMain();
                        GlobalVariables.setWorking(false, progress_bar);
                        break;
                    case goLogin:
                        GoLogin();
                        splashProgressBar.setVisibility(View.GONE);
                        GlobalVariables.setWorking(false, progress_bar);
                        break;
                    case goEmpresas:
                        // The fetch starts on a new thread. An exception thrown by the call itself
                        // is logged there and does not reach Go.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {

                                    EmpresasViewModel.fetch(SplashActivity.this, SplashActivity.this);

                                    Log.i("SplashActivity", "EmpresasViemModel.fetch...");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Crashlytics.logException(e);
                                }
                            }
                        };
                        thread.start();
                        break;
                    case goEmpresasFragment:
                        splashProgressBar.setVisibility(View.GONE);
                        FragmentManager fm = getSupportFragmentManager();
                        // The reply may come while the splash is stopped (the app left): the picker
                        // is put in all the same and shows when the user comes back.
                        fm.beginTransaction().replace(R.id.splash_container, new EmpresasFragment()).commitAllowingStateLoss();
                        break;
                }
            }

        }

    }

    /**
     * Replaces whatever the splash container holds with the login screen. commitAllowingStateLoss
     * lets this run even after the activity's state has been saved.
     */
    public void GoLogin() {
        splashProgressBar.setVisibility(View.GONE);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.splash_container, new LoginFragment()).commitAllowingStateLoss();
    }

    /**
     * With a stored empresa on the first pass, refreshes that empresa from the list; otherwise
     * queues the picker. Both paths then call onCreate2 to load cities and departments.
     */
    @Override
    public void CallbackLoaded(Object vs_data, String vsErrorMessage) {

        GlobalVariables.firstTime = false;

        if (vs_data != null) {
            try {

                if (empresaLogin && GlobalVariables.empresa != null && GlobalVariables.empresa.getId() > 0) { // entonces ya se ha ingresado con el usuario a una empresa
                    // If this cast fails, onCreate2 is skipped and loading stops with only a
                    // snackbar shown.
                    Empresa[] empresas = (Empresa[]) vs_data;

                    boolean empresaEncontrada = false;
                    for (Empresa empresaT : empresas) {
                        // Matches on empresa_id_temp, not on the stored empresa's id, and copies
                        // the matching entry into a new Empresa that replaces the stored one. The
                        // loop does not break, so with duplicate ids the last match wins.
                        if (empresaT.getId() == GlobalVariables.empresa_id_temp) {
                            Log.i("Login", "empresa encontrada. version code " + empresaT.getVersion_code());
                            GlobalVariables.empresa = new Empresa(empresaT.getId(), empresaT.getNombre(), empresaT.getPath(), empresaT.getIcono(), empresaT.getAcercaDe(), empresaT.getAdmin_id(), empresaT.getAdmin_name(), empresaT.getVersion_code());
                            empresaEncontrada = true;
                            GlobalVariables.msg_desarrollo+="service: "+empresaT.getVersion_code()+"\n";
                        }
                    }
                    // A missing match only warns; onCreate2 still runs with the previously stored
                    // empresa.
                    if (!empresaEncontrada) {
                        GlobalVariables.ShowSnackbar("id empresa no coincide. Cerrar sesion(Desconectar) y volver al ingrasar, si el problema persiste comunicar al administrador");
                        GlobalVariables.msg_desarrollo+="id empresa no coincide con id servicio \n";
                    }
                    onCreate2();
                    empresaLogin = false;
                } else {
                    whereToGo = WhereToGo.goEmpresasFragment;
                    onCreate2();
                }

            } catch (Exception e) {
                GlobalVariables.ShowSnackbar(e.getMessage());
                e.printStackTrace();
                Crashlytics.logException(e);
                Log.d("Debug", e.getMessage());
            }
        } else {
            // With no data, only a non-empty message is shown. The Snackbar needs parentView, and
            // any failure falls back to GlobalVariables.ShowSnackbar.
            if (vsErrorMessage != "") {
                try {
                    Snackbar.make(parentView, vsErrorMessage, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    GlobalVariables.ShowSnackbar(vsErrorMessage);
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Requests the profile for the user id already stored globally, with this activity passed as
     * the UserProfileCallback.
     */
    public void GetUserAndGoMain() {
        UserProfileViewModel.getUser(this, this, GlobalVariables.usuario.getId());
    }

    @Override
    public void UserProfileLoaded(Object vs_data, String vsErrorMessage) {
        if (vs_data != null) {
            try {
                GlobalVariables.usuario = (Usuario) vs_data;
            } catch (Exception e) {
                GlobalVariables.ShowSnackbar(e.getMessage());
                MainActivity.errorUsuarioExit = e.getMessage();
                e.printStackTrace();
                Crashlytics.logException(e);
                // On a failed cast, the error is kept for MainActivity and the splash stays open
                // without navigating.
                return;
            }
            Intent newActivity = new Intent(this, MainActivity.class);

            // Ids are added only when above 0, and any other target, including null or the empty
            // default, gives an empty bundle. Example: to "MensajeFragment" with mensaje_id 7
            // yields to "MensajesFragment" plus mensaje_id 7.
            Bundle b = new Bundle();
            //Fragment To Navigate
            if (to != null && to.equals("MensajesFragment")) {
                b.putString("to", "MensajesFragment");
            } else if (to != null && to.equals("MensajeFragment")) {
                b.putString("to", "MensajesFragment");
                if (mensaje_id > 0) {
                    b.putInt("mensaje_id", mensaje_id);
                    Log.i("Splash", "to mensaje");
                }
            } else if (to != null && to.equals("ProformaFragment")) {
                b.putString("to", to);
                if (proforma_id > 0) {
                    b.putInt("proforma_id", proforma_id);
                }
                if (mentoria_nro > 0) {
                    b.putInt("mentoria_nro", mentoria_nro);
                }
            } else if (to != null && to.equals("ProformasGruposFragment")) {
                b.putString("to", to);
                if (proformaGrupo_id > 0) {
                    b.putInt("proformaGrupo_id", proformaGrupo_id);
                }
                if (mentoria_nro > 0) {
                    b.putInt("mentoria_nro", mentoria_nro);
                }
            }

            newActivity.putExtras(b);
            startActivity(newActivity);
            finish();
        } else {
            // A failed fetch records the error for MainActivity, shows it on the splash, and logs
            // the user out through GlobalVariables.
            GlobalVariables.ShowSnackbar("No se pudo obtener los datos del usuario. " + vsErrorMessage);
            mostrarErrorTxt(vsErrorMessage);
            MainActivity.errorUsuarioExit = "No se pudo obtener los datos del usuario. ";
            GlobalVariables.LogOutUser();
        }
    }

    /**
     * Static so it can work through the static txtMsgError; it requires onCreate to have bound
     * that view first.
     */
    static void mostrarErrorTxt(String veText) {
        txtMsgError.setText(veText);
        txtMsgError.setVisibility(TextView.VISIBLE);
    }

    /**
     * goDontKnow is the idle value that Go ignores.
     */
    private enum WhereToGo {
        goMain,
        goLogin,
        goEmpresas,
        goDontKnow,
        goEmpresasFragment
    }
}
