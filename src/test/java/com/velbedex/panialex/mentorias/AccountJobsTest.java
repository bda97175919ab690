/*
 * Drives the app under Robolectric as a user would: from the splash it picks an empresa, logs in,
 * registers, recovers and changes a password and logs out. Each test checks the screens, snackbar
 * texts, the "mentorias" preferences, GlobalVariables and the rows in Backend.db. The static steps
 * at the top chain into one another (splashOnPicker, pickEmpresa, sendLogin, logIn, freshLogIn),
 * and most wait for the fragment or activity they expect before returning, so tests can call them
 * in sequence. Tests force server failures by removing tables from Backend.db or stopping the
 * Backend, and the busy checks expect GlobalVariables.WORKING_TEXT.
 */
package com.velbedex.panialex.mentorias;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.velbedex.panialex.mentorias.adapters.PortadaListPortadasAdapter;
import com.velbedex.panialex.mentorias.view.models.CiudadesViewModel;
import com.velbedex.panialex.mentorias.view.models.DepartamentosViewModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs as a user runs them, from the splash. */
public class AccountJobsTest extends AppHarness {

    // ---- shared steps (SessionRulesTest uses them too) ----

    static Fragment shown(AppCompatActivity a, int container) {
        // The fragment now in that container view, or null when none has been added.
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    static void tap(Activity a, int id) {
        // Throws a NullPointerException if the id is not in the activity's current layout.
        a.findViewById(id).performClick();
    }

    /** Waits for a snackbar (or any visible text) on the activity's window. */
    /** Right after a tap, with no other snackbar up: the one it made comes up before any later reply is handled. */
    static void seesNow(Activity a, String text) {
        // The main looper is run one task at a time, not drained, so the snackbar a tap makes is
        // seen before a later reply's snackbar can replace it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops as soon as the text shows, when the looper is idle, or after 100 tasks, and then
        // asserts.
        for (int i = 0; i < 100 && !shows(a, text) && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue("\"" + text + "\" on " + a.getClass().getSimpleName(), shows(a, text));
    }

    /** Lets the snackbars on screen time out, so the next one shows at once. */
    static void quiet() {
        // The wait is meant to outlast the LENGTH_LONG snackbars that ShowSnackbar makes.
        settle(3500);
    }

    static SplashActivity splashOnPicker() {
        SplashActivity splash = launchSplash();
        // The splash is ready once EmpresasFragment sits in its container;
        // freshInstallLoadsCatalogsAndShowsPicker checks the catalogs are loaded by then.
        waitFor("the empresa picker", () -> shown(splash, R.id.splash_container) instanceof EmpresasFragment);
        return splash;
    }

    /** Taps the row of the empresa in the picker and waits for the login form. */
    static void pickEmpresa(SplashActivity splash, int position) {
        RecyclerView rows = splash.findViewById(R.id.empresas_list_empresas);
        // A row has no view holder until it is laid out, so the click waits for it.
        waitFor("the picker rows", () -> rows.findViewHolderForAdapterPosition(position) != null);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Picking a row replaces the picker with the login form in the same container.
        waitFor("the login form", () -> shown(splash, R.id.splash_container) instanceof LoginFragment);
    }

    static void sendLogin(SplashActivity splash, String email, String clave) {
        // Types both fields and taps, without waiting; callers follow it with sees or waitFor.
        type(splash, R.id.txtEmail, email);
        type(splash, R.id.txt_pass, clave);
        tap(splash, R.id.btIniciarSesion);
    }

    /** Logs in on the login form and follows to the main screen. */
    static MainActivity logIn(SplashActivity splash, String email, String clave) {
        sendLogin(splash, email, clave);
        // peekNextStartedActivity only looks at the started intent and leaves it queued.
        waitFor("the start of the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, MainActivity.class);
    }

    /** A fresh install: picks the first empresa and logs in. */
    static MainActivity freshLogIn(String email, String clave) {
        SplashActivity splash = splashOnPicker();
        // Position 0 is the first empresa in the picker; position 1 gives empresa id 2, as
        // pickEmpresaStoresItAndLaterCallsGoToItsPath shows.
        pickEmpresa(splash, 0);
        return logIn(splash, email, clave);
    }

    static JsonObject serverUser(String email) {
        // Linear search of the usuarios rows by exact email; the row returned is the one in
        // Backend.db, so editing it changes what the server holds.
        for (int i = 0; i < Backend.db.getAsJsonArray("usuarios").size(); i++) {
            JsonObject u = Backend.db.getAsJsonArray("usuarios").get(i).getAsJsonObject();
            if (u.get("email").getAsString().equals(email)) return u;
        }
        return null;
    }

    /** Opens the drawer with the toolbar's home button and returns the header's texts. */
    static String drawerHeader(MainActivity main) {
        // Waits for the home list's data and for working to be empty, so no request is still
        // marked busy when home is pressed.
        waitFor("the home page to load", () -> PortadaListPortadasAdapter.mDataset != null && GlobalVariables.working.isEmpty());
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        return ((TextView) main.findViewById(R.id.txtMenuUserName)).getText() + " / "
                + ((TextView) main.findViewById(R.id.txtMenuEmail)).getText() + " / "
                + ((TextView) main.findViewById(R.id.txtNavViewRol)).getText();
    }

    // ---- First start ----

    @Test
    public void freshInstallLoadsCatalogsAndShowsPicker() {
        SplashActivity splash = splashOnPicker();
        assertNotNull(CiudadesViewModel.ciudades);
        // The Backend's catalogs hold 5 ciudades and 3 departamentos.
        assertEquals(5, CiudadesViewModel.ciudades.length);
        assertEquals(3, DepartamentosViewModel.departamentos.length);
        settle(300);
        assertTrue(shows(splash, "Incubadora Mentorías Asunción"));
        assertTrue(shows(splash, "Red de Mentores del Este"));
        // The splash stays open while the picker is shown.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aCatalogThatFailsShowsItsErrorOnTheSplash() {
        // Without the ciudades table the catalog request fails, and the splash's error text
        // carries code=500.
        Backend.db.remove("ciudades");
        launchSplash();
        waitFor("the error on the splash", () -> SplashActivity.txtMsgError.getVisibility() == View.VISIBLE);
        assertTrue(SplashActivity.txtMsgError.getText().toString().contains("code=500"));
    }

    // ---- Choosing the empresa ----

    @Test
    public void pickEmpresaStoresItAndLaterCallsGoToItsPath() {
        SplashActivity splash = splashOnPicker();
        pickEmpresa(splash, 1);
        // Row 1 is empresa id 2; setEmpresa also stores it as JSON under "empresa" in the
        // "mentorias" preferences.
        assertEquals(2, GlobalVariables.getEmpresa().getId());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("mentorias", 0)
                .getString("empresa", "").contains("Red de Mentores del Este"));
        // Only the empresa's path still reaches the server: the start address no longer answers.
        System.setProperty("backend.url", "http://127.0.0.1:9");
        // backend.url now points to a closed port, so a login that still succeeds shows the
        // requests use the chosen empresa's address.
        MainActivity main = logIn(splash, "mentor@mentorias.example", "mentor123");
        assertEquals(1, GlobalVariables.usuario.getId());
        assertNotNull(main);
    }

    // ---- Log in ----

    @Test
    public void logInOpensMainScreenWithTheUser() {
        MainActivity main = freshLogIn("mentor@mentorias.example", "mentor123");
        assertEquals("Marta B. / mentor@mentorias.example / Mentor", drawerHeader(main));
        // The login hands the device's Firebase token to the server, whose row then holds it as
        // fb_token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), serverUser("mentor@mentorias.example").get("fb_token").getAsString());
    }

    @Test
    public void loginChecksAndServerAnswers() throws Exception {
        SplashActivity splash = splashOnPicker();
        pickEmpresa(splash, 0);
        // Each of these three is refused before any request: empty email, email without a valid
        // form, empty password.
        sendLogin(splash, "", "x");
        sees(splash, "Debe cargar su e-mail");
        sendLogin(splash, "mentor", "x");
        sees(splash, "Debe cargar un e-mail valido");
        sendLogin(splash, "mentor@mentorias.example", "");
        sees(splash, "Debe cargar su clave");

        // Clears the snackbars from the checks above so the next one shows at once.
        quiet();
        sendLogin(splash, "mentor@mentorias.example", "mala");
        // A second tap while the first login runs; "procesando..." must show before the reply's
        // message.
        tap(splash, R.id.btIniciarSesion);
        seesNow(splash, "procesando...");
        // The server's messages are expected with a leading quote.
        sees(splash, "'La clave es incorrecta");
        // A tap on "Registrarme" while the login runs is refused with the busy text.
        quiet();
        sendLogin(splash, "mentor@mentorias.example", "mala");
        // Registrarme during the running login is refused with WORKING_TEXT, and the login form
        // stays.
        tap(splash, R.id.btRegistrarme);
        seesNow(splash, GlobalVariables.WORKING_TEXT);
        sees(splash, "'La clave es incorrecta");
        assertTrue(shown(splash, R.id.splash_container) instanceof LoginFragment);

        // A server that fails (HTTP 500) and then one that is down: the login form stays, with the message.
        Backend.db.remove("usuarios");
        // With no usuarios table the server answers with an error, shown as "Error del servidor".
        sendLogin(splash, "mentor@mentorias.example", "mentor123");
        sees(splash, "Error del servidor");
        Backend.stop();
        // With the Backend stopped there is no reply, and the text is ProcessError's "No se pudo
        // conectar con el servidor".
        sendLogin(splash, "mentor@mentorias.example", "mentor123");
        sees(splash, "No se pudo conectar con el servidor");
        assertTrue(shown(splash, R.id.splash_container) instanceof LoginFragment);
        // Both failures leave working empty and start no activity.
        assertEquals("", GlobalVariables.working);
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void theProfileFetchAfterTheLoginKeepsTheFormBusyAndAFailedOneFreesIt() throws Exception {
        SplashActivity splash = splashOnPicker();
        pickEmpresa(splash, 0);
        // The server takes the login but finds no profile for it: its row has lost the id.
        JsonObject marta = serverUser("mentor@mentorias.example");
        // Removing id from the stored row lets the login pass but makes the profile lookup fail;
        // putting id 1 back lets the next try through.
        marta.remove("id");
        sendLogin(splash, "mentor@mentorias.example", "mentor123");
        sees(splash, "No se pudo obtener los datos del usuario");
        marta.addProperty("id", 1);
        quiet();

        // The next tap logs in; until the profile has come, "Registrarme" is refused with the busy text.
        tap(splash, R.id.btIniciarSesion);
        // Runs one task at a time, sleeping 5 ms when idle, until usuario holds id 1 or 20 s pass;
        // stopping there catches the moment before the profile has come.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (GlobalVariables.usuario.getId() != 1) {
            assertTrue("the login reply", System.currentTimeMillis() < end);
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
        }
        tap(splash, R.id.btRegistrarme);
        // Still busy at that moment, so Registrarme is refused with WORKING_TEXT and the login
        // form stays.
        seesNow(splash, GlobalVariables.WORKING_TEXT);
        assertTrue(shown(splash, R.id.splash_container) instanceof LoginFragment);
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Once the profile has come, the main screen opens with Marta's header.
        assertEquals("Marta B. / mentor@mentorias.example / Mentor", drawerHeader(follow(splash, MainActivity.class)));
    }

    // ---- Register ----

    static void fillRegister(SplashActivity s, String nombre, String apellido, String ci, String email, String clave, String clave2) {
        // Types all six fields, then taps register without waiting.
        type(s, R.id.txtNombre, nombre);
        type(s, R.id.txt_apellido, apellido);
        type(s, R.id.txt_ci, ci);
        type(s, R.id.txtEmail, email);
        type(s, R.id.txt_clave, clave);
        type(s, R.id.txt_clave2, clave2);
        tap(s, R.id.btn_register);
    }

    static void openRegister(SplashActivity splash) {
        tap(splash, R.id.btRegistrarme);
        // The register form replaces the login form in splash_container.
        waitFor("the register form", () -> shown(splash, R.id.splash_container) instanceof RegisterFragment);
    }

    @Test
    public void registerThenLogIn() {
        SplashActivity splash = splashOnPicker();
        pickEmpresa(splash, 0);
        openRegister(splash);
        ((DatePicker) splash.findViewById(R.id.txt_fecha)).updateDate(1990, 4, 17);
        // Choosing Emprendedor sends solicita_rol "E"; the new user still logs in with the
        // Invitado role.
        tap(splash, R.id.rbEmprendedor);
        fillRegister(splash, "Pedro", "Duarte", "7654321", "pedro@mentorias.example", "pedro123", "pedro123");
        sees(splash, "Registrado con exito");
        assertTrue(shown(splash, R.id.splash_container) instanceof LoginFragment);
        JsonObject u = serverUser("pedro@mentorias.example");
        assertEquals("1990-05-17", u.get("f_nacimiento").getAsString());
        assertEquals("E", u.get("solicita_rol").getAsString());
        assertEquals("7654321", u.get("cedula").getAsString());

        MainActivity main = logIn(splash, "pedro@mentorias.example", "pedro123");
        assertEquals("Pedro D. / pedro@mentorias.example / Invitado", drawerHeader(main));
    }

    @Test
    public void registerChecksAndServerAnswer() {
        SplashActivity splash = splashOnPicker();
        pickEmpresa(splash, 0);
        openRegister(splash);
        // Each row is nombre, apellido, cedula, email, clave, clave2 and the expected message;
        // each breaks one rule, the last with a space in the email.
        String[][] cases = {
                {"", "D", "1", "a@b.c", "k", "k", "Debe escribir un nombre"},
                {"P", "", "1", "a@b.c", "k", "k", "Debe escribir un apellido"},
                {"P", "D", "", "a@b.c", "k", "k", "Debe escribir una cedula"},
                {"P", "D", "1", "", "k", "k", "Debe escribir un e-mail"},
                {"P", "D", "1", "a@bc", "k", "k", "Debe escribir un e-mail valido"},
                {"P", "D", "1", "a@b.c", "", "k", "Debe escribir una clave"},
                {"P", "D", "1", "a@b.c", "k", "", "Debe repetir la clave"},
                {"P", "D", "1", "a@b.c", "k", "j", "Las claves no coinciden"},
                {"P", "D", "1", "a @b.c", "k", "k", "El e-mail no puede tener espacios vacios"}};
        for (String[] c : cases) {
            fillRegister(splash, c[0], c[1], c[2], c[3], c[4], c[5]);
            sees(splash, c[6]);
        }
        // Row count before the duplicate attempt, to show that the refused registration adds no
        // row.
        int users = Backend.db.getAsJsonArray("usuarios").size();
        quiet();
        // This email already belongs to a user, so the server refuses it.
        fillRegister(splash, "Otra", "Marta", "1", "mentor@mentorias.example", "k", "k");
        // Sending again or leaving while the request runs is refused with the busy text.
        tap(splash, R.id.btn_register);
        // Register again and cancel, both during the request; seesNow expects the busy text first.
        tap(splash, R.id.btn_cancel);
        seesNow(splash, GlobalVariables.WORKING_TEXT);
        sees(splash, "'El e-mail ya está registrado");
        assertEquals(users, Backend.db.getAsJsonArray("usuarios").size());
        // The back button returns to the login form.
        tap(splash, R.id.bt_back);
        waitFor("the login form", () -> shown(splash, R.id.splash_container) instanceof LoginFragment);
    }

    // ---- Password recovery ----

    @Test
    public void recoverPassword() {
        SplashActivity splash = splashOnPicker();
        pickEmpresa(splash, 0);
        tap(splash, R.id.btOlvideMiClave);
        waitFor("the recovery form", () -> shown(splash, R.id.splash_container) instanceof OlvideMiClaveFragment);
        // Fails the local e-mail check, so no request is made.
        type(splash, R.id.txtEmail, "nadie@mentorias");
        tap(splash, R.id.btEnviar);
        sees(splash, "Debe escribir un e-mail valido");
        quiet();
        type(splash, R.id.txtEmail, "nadie@mentorias.example");
        tap(splash, R.id.btEnviar);
        // Back during the request is refused with the busy text, and the recovery form stays for
        // the server's answer.
        tap(splash, R.id.bt_back);
        seesNow(splash, GlobalVariables.WORKING_TEXT);
        sees(splash, "'El e-mail no está registrado");
        assertTrue(shown(splash, R.id.splash_container) instanceof OlvideMiClaveFragment);

        type(splash, R.id.txtEmail, "mentor@mentorias.example");
        tap(splash, R.id.btEnviar);
        sees(splash, "Recuperado con exito");
        assertTrue(shown(splash, R.id.splash_container) instanceof LoginFragment);
        // A successful recovery leaves a recuperar_password field on the user's row.
        assertTrue(serverUser("mentor@mentorias.example").has("recuperar_password"));
    }

    // ---- Password change ----

    /** From the main screen, the drawer's profile item. */
    static MainBackActivity openOwnProfile(MainActivity main, String name) {
        // The drawer's profile item opens MainBackActivity.
        main.navView.getMenu().performIdentifierAction(R.id.ml_perfil, 0);
        MainBackActivity back = follow(main, MainBackActivity.class);
        // The profile is ready once the "more" control is visible and the full name shows.
        waitFor("the own profile", () -> MainBackActivity.clMore.getVisibility() == View.VISIBLE && shows(back, name));
        return back;
    }

    /** The own profile's "more" and "Cambiar clave". */
    static MainBackActivity openChangePassword(MainActivity main) {
        MainBackActivity back = openOwnProfile(main, "Marta Benítez");
        MainBackActivity.clMore.performClick();
        // The latest popup is the "more" menu; its first item must be "Cambiar clave".
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        assertEquals("Cambiar clave", items.getAdapter().getItem(0).toString());
        items.performItemClick(null, 0, 0);
        waitFor("the change-password form", () -> shown(back, R.id.main_container) instanceof CambiarClaveFragment);
        return back;
    }

    @Test
    public void changePassword() {
        MainActivity main = freshLogIn("mentor@mentorias.example", "mentor123");
        MainBackActivity back = openChangePassword(main);
        // Each row is current, new and repeated password and the expected message; the last one
        // gets past the local checks and is refused by the server.
        String[][] cases = {
                {"", "n", "n", "Debe escribir una contraseña actual valida"},
                {"mentor123", "", "", "Debe escribir una contraseña nueva valida"},
                {"mentor123", "n", "m", "La contraseña nueva y repetida no coninciden"},
                {"mala", "nueva456", "nueva456", "La clave actual no es correcta"}};
        for (String[] c : cases) {
            type(back, R.id.txt_pass_actual, c[0]);
            type(back, R.id.txt_pass_nuevo, c[1]);
            type(back, R.id.txt_pass_repetir, c[2]);
            tap(back, R.id.btEnviar);
            sees(back, c[3]);
        }
        // Only the current password is retyped; new and repeat still hold nueva456 from the last
        // case.
        type(back, R.id.txt_pass_actual, "mentor123");
        tap(back, R.id.btEnviar);
        sees(back, "Recuperado con exito");
        assertTrue(shown(back, R.id.main_container) instanceof UserProfileFragment);
        // The server row now holds the new password.
        assertEquals("nueva456", serverUser("mentor@mentorias.example").get("password").getAsString());
    }

    // ---- Log out ----

    @Test
    public void logOutRestartsToThePicker() throws Exception {
        MainActivity main = freshLogIn("mentor@mentorias.example", "mentor123");
        String token = serverUser("mentor@mentorias.example").get("fb_token").getAsString();
        // Right after the logout item, usuario has id 0; the activity then finishes for a restart.
        main.navView.getMenu().performIdentifierAction(R.id.ml_logout, 0);
        assertEquals(0, GlobalVariables.usuario.getId());
        waitFor("the restart", main::isFinishing);
        // After logout the device's Firebase token differs from the one the server row held.
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
        assertTrue(main.isFinishing());

        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("logout", false));
        // Checks only that both flags are set, whatever other flags the intent has.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        // Launching the restart intent must throw; the cause chain is walked until a
        // SecurityException is found.
        try {
            launch(SplashActivity.class, restart);
            fail("the restart must end the process");
        } catch (Exception e) {
            Throwable t = e;
            while (t.getCause() != null && !(t instanceof SecurityException)) t = t.getCause();
            assertTrue(String.valueOf(t), t instanceof SecurityException);
        }
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        // The restart also leaves an RTC alarm whose intent relaunches the splash without the
        // logout extra.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertFalse(relaunch.getBooleanExtra("logout", false));

        // In a new process the user stays logged out, the stored empresa (id 1 or 2) is still
        // there, and the splash starts no other activity.
        newProcess();
        SplashActivity again = splashOnPicker();
        assertEquals(0, GlobalVariables.usuario.getId());
        assertTrue(Arrays.asList(1, 2).contains(GlobalVariables.getEmpresa().getId()));
        assertNull(shadowOf(again).peekNextStartedActivity());
    }
}
