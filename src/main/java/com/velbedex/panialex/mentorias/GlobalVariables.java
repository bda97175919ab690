package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import com.velbedex.panialex.mentorias.models.Empresa;
import com.velbedex.panialex.mentorias.models.ResponseOk;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.google.gson.Gson;

import java.io.File;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide state and helpers. The session (usuario id and empresa) is kept in SharedPreferences,
 * so it survives a restart of the process; getInstance loads it back.
 */
public class GlobalVariables {

    static final String TAG = "GlobalVariables";
    static final String PREFS = "mentorias";
    static final String WORKING_TEXT = "Ya se esta conectando al servidor, espere un momento";
    static final Handler handler = new Handler(Looper.getMainLooper());

    public static GlobalVariables instance;
    public static Context context;

    // "" when idle; only setWorking assigns it
    public static String working = "";
    public static Usuario usuario = new Usuario();
    public static Empresa empresa = emptyEmpresa();
    public static int empresa_id_temp = 0;
    public static boolean firstTime = true;
    public static boolean closeApp = false;
    public static boolean newMessage = false;
    public static String token = "";
    public static String mainActivo = "";
    public static String msg_desarrollo = "";
    public static int version_code = 1;
    public static long fileSizeSendLimitMb = 10;
    public static String youtube_api_key = "";

    public static String linkFacebook = "https://www.facebook.com/";
    public static String linkTwitter = "https://twitter.com/";
    public static String linkLinkedin = "https://www.linkedin.com/in/";
    public static String linkInstagram = "https://www.instagram.com/";
    public static String linkGoogle = "https://www.google.com/search?q=";

    public enum activeForms {
        dontKnow,
        mainFragment,
        mensajesfragment,
        mensajeFragment
    }

    public static activeForms activeForm = activeForms.dontKnow;

    private GlobalVariables() {
    }

    // region Session

    /**
     * Keeps the application context and loads the saved session. With nothing saved, usuario
     * and empresa are left with id 0.
     */
    public static GlobalVariables getInstance(Context ve_context) {
        if (instance == null) instance = new GlobalVariables();
        context = ve_context.getApplicationContext() != null ? ve_context.getApplicationContext() : ve_context;

        try {
            version_code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Log.e(TAG, "version_code. " + e.getMessage());
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        usuario = new Usuario();
        usuario.setId(prefs.getInt("user_id", 0));

        empresa = null;
        String strEmpresa = prefs.getString("empresa", "");
        if (!strEmpresa.isEmpty()) {
            try {
                empresa = new Gson().fromJson(strEmpresa, Empresa.class);
            } catch (Exception e) {
                Log.e(TAG, "empresa. " + e.getMessage());
            }
        }
        if (empresa == null) empresa = emptyEmpresa();
        empresa_id_temp = empresa.getId();

        return instance;
    }

    static Empresa emptyEmpresa() {
        return new Empresa(0, "", "", "", "", 0, "", 0);
    }

    static SharedPreferences.Editor editPrefs() {
        if (context == null) return null;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    }

    public static void setUserId(int ve_user_id) {
        usuario = new Usuario();
        usuario.setId(ve_user_id);
        SharedPreferences.Editor editor = editPrefs();
        if (editor != null) editor.putInt("user_id", ve_user_id).commit();
    }

    public static Empresa getEmpresa() {
        return empresa;
    }

    public static void setEmpresa(Empresa ve_empresa) {
        empresa = ve_empresa;
        empresa_id_temp = ve_empresa.getId();
        SharedPreferences.Editor editor = editPrefs();
        if (editor != null) editor.putString("empresa", new Gson().toJson(ve_empresa)).commit();
    }

    /**
     * Forgets the saved user; the empresa stays.
     */
    public static void LogOutUser() {
        usuario = new Usuario();
        SharedPreferences.Editor editor = editPrefs();
        if (editor != null) editor.remove("user_id").commit();
    }

    /**
     * True when the session is not in memory, for example when Android recreated an activity in
     * a new process. The app is then started again from SplashActivity, which loads the session.
     */
    public static boolean chkRestartNeeded() {
        if (usuario != null && usuario.getId() > 0 && empresa != null) return false;

        Log.i(TAG, "chkRestartNeeded: no hay sesion, reiniciando");
        try {
            Context ctx = context;
            if (ctx == null) {
                // No activity stored one yet in this process: use the application
                ctx = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            }
            Intent i = new Intent(ctx, SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            Log.e(TAG, "chkRestartNeeded. " + e.getMessage());
        }
        return true;
    }

    public static boolean chkIfExit() {
        return closeApp || chkUserIsNull(context);
    }

    public static boolean chkUserIsNull(Context ve_context) {
        return usuario == null || usuario.getId() < 1;
    }

    // endregion

    // region Roles

    public static boolean isInvitado(Context ve_context) {
        return "I".equals(usuario.getRol());
    }

    public static boolean isRolMEA(Context ve_context) {
        String rol = usuario.getRol();
        return "M".equals(rol) || "E".equals(rol) || "A".equals(rol);
    }

    public static String getRolDes(Usuario ve_usuario) {
        String rol = ve_usuario.getRol();
        if ("M".equals(rol)) return "Mentor";
        if ("E".equals(rol)) return "Emprendedor";
        if ("A".equals(rol)) return "Administrador";
        if ("I".equals(rol)) return "Invitado";
        return "";
    }

    // endregion

    // region Busy state and messages

    /**
     * Sets or clears working and shows or hides the bar. The bar may be null or belong to another
     * activity, and this may run off the main thread, so the view change is posted.
     */
    public static void setWorking(boolean busy, final ProgressBar bar) {
        working = busy ? WORKING_TEXT : "";
        if (bar == null) return;
        final int visibility = busy ? View.VISIBLE : View.GONE;
        handler.post(new Runnable() {
            @Override
            public void run() {
                bar.setVisibility(visibility);
            }
        });
    }

    /**
     * Shows the text on the parent view of the activity on screen; SplashActivity's is the
     * fallback. Callable from any thread.
     */
    public static void ShowSnackbar(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                View view = getParentView();
                if (view == null) {
                    Log.i(TAG, "ShowSnackbar sin vista: " + text);
                    return;
                }
                try {
                    Snackbar.make(view, text == null ? "" : text, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e(TAG, "ShowSnackbar. " + e.getMessage());
                }
            }
        });
    }

    // The active one first; a view that is no longer in a window is skipped
    static View getParentView() {
        View active = null;
        if ("Main".equals(mainActivo)) active = MainActivity.parentView;
        else if ("MainBack".equals(mainActivo)) active = MainBackActivity.parentView;

        View[] views = {active, MainBackActivity.parentView, MainActivity.parentView, SplashActivity.parentView};
        for (View v : views) {
            if (v != null && v.getWindowToken() != null) return v;
        }
        return active != null ? active : SplashActivity.parentView;
    }

    /**
     * Message for a failed request (no reply from the server). Never null or empty.
     */
    public static String ProcessError(Context ve_context, String msg) {
        Log.e(TAG, "ProcessError. " + msg);
        if (msg == null || msg.isEmpty()) return "No se pudo conectar con el servidor";
        return "No se pudo conectar con el servidor. " + msg;
    }

    public static String processErrorMsg(String msg, int errNo, String where) {
        String result = "Error " + errNo + ". " + where + ". " + msg;
        Log.e(TAG, result);
        return result;
    }

    // endregion

    // region Server replies

    /**
     * Parses a successful reply. Returns null for an empty body or one that is not of the type.
     */
    public static <T> T ChkResponseSuccessful(Context ve_context, Class<T> type, String body) {
        try {
            return new Gson().fromJson(body, type);
        } catch (Exception e) {
            Log.e(TAG, "ChkResponseSuccessful " + type.getSimpleName() + ". " + e.getMessage());
            ShowSnackbar("Respuesta no valida del servidor. " + e.getMessage());
            return null;
        }
    }

    /**
     * The message of a non-successful reply: the server's msg, or else the body itself.
     */
    public static ResponseOk ChkResponseNotSuccessful(Context ve_context, String body) {
        String msg = null;
        try {
            ResponseOk responseOk = new Gson().fromJson(body, ResponseOk.class);
            if (responseOk != null) msg = responseOk.getMsg();
        } catch (Exception e) {
            Log.e(TAG, "ChkResponseNotSuccessful. " + e.getMessage());
        }
        if (msg == null || msg.isEmpty()) {
            msg = "Error en el servidor";
            if (body != null && !body.trim().isEmpty())
                msg += ". " + (body.length() > 200 ? body.substring(0, 200) : body);
        }
        return new ResponseOk(msg);
    }

    // endregion

    // region Notifications

    /**
     * From the splash, copies the push data of a tapped notification (the keys
     * MiFirebaseMessagingService reads) into SplashActivity's routing fields.
     */
    public static boolean haveNotificationParams(String from, Intent intent) {
        if (!"FROM_SPLASH".equals(from) || intent == null || intent.getExtras() == null) return false;

        Bundle b = intent.getExtras();
        boolean found = false;

        if ("si".equals(String.valueOf(b.get("abrimeMensaje")))) {
            SplashActivity.to = "MensajesFragment";
            found = true;
        }
        int id = extraInt(b, "mensaje_id");
        if (id > 0) {
            SplashActivity.to = "MensajeFragment";
            SplashActivity.mensaje_id = id;
            found = true;
        }
        if ("si".equals(String.valueOf(b.get("abrimeGrupoProforma")))) {
            SplashActivity.to = "ProformasGruposFragment";
            found = true;
        }
        id = extraInt(b, "proformaGrupo_id");
        if (id > 0) {
            SplashActivity.proformaGrupo_id = id;
            found = true;
        }
        if ("si".equals(String.valueOf(b.get("abrimeProforma")))) {
            SplashActivity.to = "ProformaFragment";
            found = true;
        }
        id = extraInt(b, "mentoria_nro");
        if (id > 0) {
            SplashActivity.mentoria_nro = id;
            found = true;
        }
        return found;
    }

    // Push data arrives as strings; 0 when missing or not a number
    static int extraInt(Bundle b, String key) {
        Object value = b.get(key);
        if (value == null) return 0;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // endregion

    // region Dates

    /**
     * Parses "yyyy-MM-dd" (anything after the date is ignored). Null if it is not a date.
     */
    public static Date DateStrToDate(String strDate) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(strDate);
        } catch (ParseException e) {
            Log.e(TAG, "DateStrToDate. " + e.getMessage());
            return null;
        }
    }

    public static int Date_getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /**
     * 1 to 12.
     */
    public static int Date_getMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) + 1;
    }

    public static int Date_getDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    public static int Date_getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 0 to 11, as DatePicker takes it.
     */
    public static int Date_getCurrentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int Date_getCurrentDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public static String DatePikerToStryyyyMMdd(DatePicker datePicker, String sep) {
        return dateToStryyyyMMdd(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), sep);
    }

    /**
     * "yyyy-MM-dd" to dd, MM and yyyy joined by sep. The text is returned as is if it is not a date.
     */
    public static String DateStrToStrddMMyyyy(String strDate, String sep) {
        Date date = DateStrToDate(strDate);
        if (date == null) return strDate;
        return dateToStrddMMyyyy(Date_getYear(date), Date_getMonth(date), Date_getDay(date), sep);
    }

    // month is 1 to 12
    public static String dateToStrddMMyyyy(int year, int month, int day, String sep) {
        return String.format(Locale.US, "%02d%s%02d%s%04d", day, sep, month, sep, year);
    }

    // month is 1 to 12
    public static String dateToStryyyyMMdd(int year, int month, int day, String sep) {
        return String.format(Locale.US, "%04d%s%02d%s%02d", year, sep, month, sep, day);
    }

    public static String timeToStrhhnn(int hour, int minute, String sep) {
        return String.format(Locale.US, "%02d%s%02d", hour, sep, minute);
    }

    public static String timeToStrhhnnss(int hour, int minute, int second, String sep) {
        return String.format(Locale.US, "%02d%s%02d%s%02d", hour, sep, minute, sep, second);
    }

    // endregion

    // region Files and text

    /**
     * The name after the last "/", cut to maxLength characters.
     */
    public static String getFileName(String path, int maxLength) {
        String name = strDeletePath(path);
        if (name.length() > maxLength) name = name.substring(0, maxLength) + "...";
        return name;
    }

    public static String strDeletePath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String StrDeleteSpaces(String text) {
        return text.replace(" ", "");
    }

    public static String removeAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    // bytes
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    // whole MB
    public static long getFileSizeMb(File file) {
        return file.length() / (1024 * 1024);
    }

    public static int dpToPx(int dp, Context ve_context) {
        return Math.round(dp * ve_context.getResources().getDisplayMetrics().density);
    }

    // endregion
}
