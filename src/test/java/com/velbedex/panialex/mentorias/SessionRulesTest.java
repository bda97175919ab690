/*
 * Checks the rules the account flows rest on: what survives a process restart, how the splash
 * handles a saved user the server has dropped, the date formats of registration and profile, which
 * parts members and guests see, how the splash turns push extras into its static routing fields,
 * and how two fetch helpers report a 200 reply whose body is not the expected one. Many steps
 * reuse static helpers from AccountJobsTest. freshInstall clears the mentorias preferences and
 * then starts a new process, so each user in the role loop begins with nothing saved.
 */
package com.velbedex.panialex.mentorias;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.velbedex.panialex.mentorias.view.models.ForoCategoriasViewModel;
import com.velbedex.panialex.mentorias.view.models.UserProfileUpdate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.Backend;

import static com.velbedex.panialex.mentorias.AccountJobsTest.drawerHeader;
import static com.velbedex.panialex.mentorias.AccountJobsTest.fillRegister;
import static com.velbedex.panialex.mentorias.AccountJobsTest.freshLogIn;
import static com.velbedex.panialex.mentorias.AccountJobsTest.logIn;
import static com.velbedex.panialex.mentorias.AccountJobsTest.openOwnProfile;
import static com.velbedex.panialex.mentorias.AccountJobsTest.openRegister;
import static com.velbedex.panialex.mentorias.AccountJobsTest.pickEmpresa;
import static com.velbedex.panialex.mentorias.AccountJobsTest.sees;
import static com.velbedex.panialex.mentorias.AccountJobsTest.serverUser;
import static com.velbedex.panialex.mentorias.AccountJobsTest.splashOnPicker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session, date, role and notification rules the account jobs rest on. */
public class SessionRulesTest extends AppHarness {

    /** A new install: nothing saved, a new process. */
    static void freshInstall() throws Exception {
        // commit writes synchronously, so the cleared preferences are in place before the new
        // process starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("mentorias", 0).edit().clear().commit();
        newProcess();
    }

    @Test
    public void aRestartKeepsTheUserAndTheEmpresa() throws Exception {
        SplashActivity splash = splashOnPicker();
        pickEmpresa(splash, 1);
        logIn(splash, "mentor@mentorias.example", "mentor123");

        // A new process followed by a new splash launch is the app being reopened.
        newProcess();
        SplashActivity again = launchSplash();
        waitFor("the main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        MainActivity main = follow(again, MainActivity.class);
        assertTrue(again.isFinishing());
        // The empresa picked before the restart is restored.
        assertEquals("Red de Mentores del Este", GlobalVariables.getEmpresa().getNombre());
        assertEquals("Marta B. / mentor@mentorias.example / Mentor", drawerHeader(main));
        // The restored empresa also matches the user's, so no mismatch message is shown.
        assertFalse(shows(again, "id empresa no coincide"));
    }

    @Test
    public void aUserTheServerNoLongerKnowsIsLoggedOutAndThePickerComesBack() throws Exception {
        freshLogIn("lucia.gimenez@mentorias.example", "emprende456");
        JsonObject lucia = serverUser("lucia.gimenez@mentorias.example");
        // The user is removed on the server only; the app still has it saved.
        Backend.db.getAsJsonArray("usuarios").remove(lucia);

        newProcess();
        SplashActivity again = launchSplash();
        // On start the splash checks the saved user against the server and shows its error.
        waitFor("the error", () -> SplashActivity.txtMsgError.getVisibility() == View.VISIBLE);
        assertTrue(shows(again, "Usuario no encontrado"));
        // The saved user is dropped, its id back to 0, and no screen is started.
        assertEquals(0, GlobalVariables.usuario.getId());
        assertNull(shadowOf(again).peekNextStartedActivity());

        // On the next start nothing is saved, so the picker comes back, and the empresa read back
        // has id 1.
        newProcess();
        splashOnPicker();
        assertEquals(1, GlobalVariables.getEmpresa().getId());
    }

    @Test
    public void birthDatesKeepTheirMonth() {
        // The register form starts on today, and sends it as yyyy-MM-dd when left as it is.
        SplashActivity splash = splashOnPicker();
        pickEmpresa(splash, 0);
        openRegister(splash);
        LocalDate today = LocalDate.now();
        DatePicker picker = splash.findViewById(R.id.txt_fecha);
        // DatePicker months start at 0, so today's month minus one is expected.
        assertEquals(today.getMonthValue() - 1, picker.getMonth());
        fillRegister(splash, "Pedro", "Duarte", "7654321", "pedro@mentorias.example", "pedro123", "pedro123");
        sees(splash, "Registrado con exito");
        // LocalDate.toString gives yyyy-MM-dd, the form the new user is saved with on the server.
        assertEquals(today.toString(), serverUser("pedro@mentorias.example").get("f_nacimiento").getAsString());

        // The own profile shows the saved yyyy-MM-dd as dd-MM-yyyy.
        MainActivity main = logIn(splash, "mentor@mentorias.example", "mentor123");
        MainBackActivity profile = openOwnProfile(main, "Marta Benítez");
        sees(profile, "12-04-1980");
    }

    @Test
    public void guestsLoseTheMemberPartsAndOnlyMembersAreToldOfNewMessages() throws Exception {
        // An unread message for the guest: only M, E and A users are checked for new messages.
        JsonObject m = Backend.db.getAsJsonArray("mensajes").get(3).getAsJsonObject();
        // Message 3 is redirected to user 5 and marked unseen.
        m.addProperty("to_user_id", 5);
        m.addProperty("visto", 0);
        String[][] users = {
                {"invitado@mentorias.example", "invitado123", "Ana O. / invitado@mentorias.example / Invitado"},
                {"admin@mentorias.example", "admin123", "Carlos R. / admin@mentorias.example / Administrador"},
                {"emprendedor@mentorias.example", "emprende123", "Diego A. / emprendedor@mentorias.example / Emprendedor"}};
        for (String[] u : users) {
            // Each user starts from a fresh install, so no session or dot carries over from the
            // previous one.
            freshInstall();
            MainActivity main = freshLogIn(u[0], u[1]);
            boolean guest = u[0].startsWith("invitado");
            assertEquals(u[2], drawerHeader(main));
            for (int item : new int[]{R.id.ml_proformas, R.id.ml_mensajes, R.id.ml_promocionarEmprendimiento, R.id.ml_usuarios})
                assertEquals(u[0], !guest, main.navView.getMenu().findItem(item).isVisible());
            assertEquals(guest, main.findViewById(R.id.cl_msg).getVisibility() == View.GONE);
            assertEquals(guest, main.findViewById(R.id.mProformas).getVisibility() == View.GONE);
            // Only the emprendedor waits for the dot; the admin and the guest must still have it
            // hidden after a one-second settle.
            if (u[0].startsWith("emprendedor"))
                waitFor("the new-message dot", () -> main.findViewById(R.id.imgEstadoMsg).getVisibility() == View.VISIBLE);
            else {
                settle(1000);
                assertEquals(u[0], View.GONE, main.findViewById(R.id.imgEstadoMsg).getVisibility());
            }
        }
    }

    static void launchFromPush(String... keyValues) throws Exception {
        // A new process per launch, so the splash's static routing fields come only from this
        // launch's extras.
        newProcess();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        for (int i = 0; i < keyValues.length; i += 2) push.putExtra(keyValues[i], keyValues[i + 1]);
        launch(SplashActivity.class, push);
    }

    @Test
    public void aPushLaunchRoutesTheSplashToItsTarget() throws Exception {
        // abrimeMensaje with mensaje_id 7 routes to the single conversation and parses the id as
        // an int.
        launchFromPush("abrimeMensaje", "si", "mensaje_id", "7");
        assertEquals("MensajeFragment", SplashActivity.to);
        assertEquals(7, SplashActivity.mensaje_id);

        launchFromPush("abrimeGrupoProforma", "si", "proformaGrupo_id", "3", "mentoria_nro", "2");
        assertEquals("ProformasGruposFragment", SplashActivity.to);
        assertEquals(3, SplashActivity.proformaGrupo_id);
        assertEquals(2, SplashActivity.mentoria_nro);

        launchFromPush("abrimeProforma", "si", "mentoria_nro", "4");
        assertEquals("ProformaFragment", SplashActivity.to);
        assertEquals(4, SplashActivity.mentoria_nro);

        // With no routing key and a non-numeric mensaje_id, to stays empty and mensaje_id stays 0.
        launchFromPush("google.message_id", "0:123", "mensaje_id", "x");
        assertEquals("", SplashActivity.to);
        assertEquals(0, SplashActivity.mensaje_id);
    }

    @Test
    public void aSuccessfulReplyThatIsNotTheExpectedOneReachesTheCallerOnce() throws Exception {
        // A server that answers 200 with a page, and the categories with a message instead of the list
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path: categorias_foros gets a JSON object with msg, anything else
        // an HTML fragment, both with status 200.
        server.createContext("/", ex -> {
            byte[] b = (ex.getRequestURI().getPath().endsWith("categorias_foros") ? "{\"msg\":\"Sin categorías\"}" : "<html>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // The backend.url property points the app's requests at this server; port 0 at creation
        // let the system choose the port read here.
        System.setProperty("backend.url", "http://127.0.0.1:" + server.getAddress().getPort());
        Context c = RuntimeEnvironment.getApplication();
        // Synchronized because the callbacks may come on other threads.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        ForoCategoriasViewModel.fetch(c, (data, err) -> calls.add("categorias " + data + " " + err));
        UserProfileUpdate.fetch(c, (data, err) -> calls.add("perfil " + data), new Usuario());
        waitFor("both answers", () -> calls.size() >= 2);
        // The extra wait lets a second call of either callback arrive before the list is checked.
        settle(500);
        server.stop(0);
        // Sorting removes any dependence on which reply came back first.
        Collections.sort(calls);
        // The categories callback gets null data and the server's msg as its error, the profile
        // callback gets null data, and each is called exactly once.
        assertEquals(Arrays.asList("categorias null Sin categorías", "perfil null"), calls);
    }
}
