/*
 * Exercises push handling by building MiFirebaseMessagingService and calling onMessageReceived
 * directly with a RemoteMessage made from a data map, a title and a body, then reading the
 * notification posted to the NotificationManager and the intent its PendingIntent holds. A tap is
 * simulated by sending that PendingIntent and launching the activity it starts; a launch from the
 * tray is simulated by starting SplashActivity with the data as string extras. The token tests
 * compare the current instance token with GlobalVariables.token and with the fb_token field of a
 * user in Backend.db. Tests that edit Backend.db do so before the push, since the push is what
 * makes the open screen reload.
 */
package com.velbedex.panialex.mentorias;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.velbedex.panialex.mentorias.helpers.MiFirebaseInstanceIdService;
import com.velbedex.panialex.mentorias.helpers.MiFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A push while the app runs, opening the app from a notification, and the push token. */
public class PushJobsTest extends AppHarness {

    /**
     * The mentor's credentials; the emprendedor's follow on the next line.
     */
    static final String MARTA = "mentor@mentorias.example", MARTA_CLAVE = "mentor123";
    static final String DIEGO = "emprendedor@mentorias.example", DIEGO_CLAVE = "emprende123";

    @Test
    public void aPushOnTheMainScreenShowsTheDotTheSnackbarAndANotification() {
        MainActivity main = loginAs(MARTA, MARTA_CLAVE);   // nothing unread: the dot is off
        waitFor("home", () -> main.findViewById(R.id.mProformas) != null);
        // The settle lets the unread check run first, so the GONE dot means nothing is unread
        // rather than a check not yet done.
        settle(500);
        assertEquals(View.GONE, main.findViewById(R.id.imgEstadoMsg).getVisibility());

        // A data-only push (no title, no body) shows the dot and posts nothing
        push(data("abrimeMensaje", "si"), null, null);
        settle(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgEstadoMsg).getVisibility());
        // getNotification(0) stays null, the same id posted() reads, so this push posted nothing.
        assertNull(shadowOf(notifications()).getNotification(0));

        push(data("abrimeMensaje", "si"), "Nuevo mensaje", "Diego te escribió");
        settle(300);
        // The snackbar joins title and body with a newline.
        assertTrue(shows(main, "Nuevo mensaje\nDiego te escribió"));
        Notification n = posted();
        assertEquals("Nuevo mensaje", shadowOf(n).getContentTitle().toString());
        assertEquals("Diego te escribió", shadowOf(n).getContentText().toString());
        // FLAG_AUTO_CANCEL makes the notification go away when it is tapped.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // With abrimeMensaje the tap is aimed at the messages list.
        assertEquals("MensajesFragment", target(n).getStringExtra("to"));
    }

    @Test
    public void aPushReloadsTheOpenConversationsAndTheOpenConversation() {
        MainActivity main = loginAs(MARTA, MARTA_CLAVE);
        waitFor("home", () -> main.findViewById(R.id.cl_msg) != null);
        main.findViewById(R.id.cl_msg).performClick();
        MainBackActivity back = follow(main, MainBackActivity.class);
        // The conversations fragment uses its own list id, so the four-argument list() is used.
        RecyclerView mensajes = list(back, MensajesFragment.class, R.id.rv_mensajes, 1);

        // Marta started a conversation elsewhere: nothing in it is unread, so only the push reloads
        JsonObject m = Backend.db.getAsJsonArray("mensajes").get(2).getAsJsonObject().deepCopy();
        m.addProperty("id", 9);
        m.addProperty("from_user_id", 1);
        m.addProperty("to_user_id", 3);
        m.addProperty("titulo", "Próxima reunión");
        m.addProperty("fecha", "2030-01-01 10:00:00");
        Backend.db.getAsJsonArray("mensajes").add(m);
        push(data("abrimeMensaje", "si"), "Nuevo mensaje", "Tiene un mensaje nuevo");
        // The new row can only show if the push makes the open list fetch again.
        waitFor("the new conversation", () -> allTexts(mensajes).contains("Próxima reunión"));
        assertTrue(shows(back, "Nuevo mensaje\nTiene un mensaje nuevo"));

        // In a conversation a line Marta wrote elsewhere shows up, with no snackbar
        int pos = position(mensajes, "Consulta sobre costos");
        mensajes.findViewHolderForAdapterPosition(pos).itemView.performClick();
        RecyclerView detalle = list(back, MensajeFragment.class, R.id.rv_mensaje, 1);
        // A new line for conversation 1 written by user 1.
        JsonObject d = new JsonObject();
        d.addProperty("id", 9);
        d.addProperty("mensaje_id", 1);
        d.addProperty("user_id", 1);
        d.addProperty("texto", "Traé la planilla impresa.");
        d.addProperty("file_name", "");
        d.addProperty("fecha", "2030-01-01 10:00:00");
        d.addProperty("visto", 0);
        Backend.db.getAsJsonArray("mensajes_detalle").add(d);
        // The push names the open conversation by mensaje_id, and the detail list reloads.
        push(data("mensaje_id", "1"), "Mensaje", "Nueva línea en la conversación");
        waitFor("the reply", () -> allTexts(detalle).contains("Traé la planilla impresa."));
        // Inside a conversation the push only reloads; no snackbar with its title and body
        // appears.
        assertFalse(shows(back, "Mensaje\nNueva línea en la conversación"));
    }

    @Test
    public void theNotificationsTapTargetFollowsTheDataKeys() {
        // key/value pairs of the push data -> the activity and "to" the notification opens
        Object[][] cases = {
                {new String[]{}, SplashActivity.class, null},
                {new String[]{"abrimeMensaje", "si"}, MainBackActivity.class, "MensajesFragment"},
                {new String[]{"mensaje_id", "0"}, SplashActivity.class, null},
                {new String[]{"mensaje_id", "doce"}, SplashActivity.class, null},
                {new String[]{"abrimeGrupoProforma", "si", "proformaGrupo_id", "1", "mentoria_nro", "1"}, MainBackActivity.class, "ProformasGruposFragment"},
                {new String[]{"abrimeProforma", "si", "mentoria_nro", "1"}, SplashActivity.class, null},
                // the last matching key wins
                {new String[]{"abrimeGrupoProforma", "si", "abrimeProforma", "si"}, SplashActivity.class, null},
        };
        // Each case pushes and reads the notification under id 0 again, so every case checks its
        // own post; for example abrimeGrupoProforma with its ids gives MainBackActivity with "to"
        // ProformasGruposFragment, while a mensaje_id of 0 or a non-numeric one falls back to
        // SplashActivity with no "to".
        for (Object[] c : cases) {
            push(data((String[]) c[0]), "Aviso", "Texto");
            Intent i = target(posted());
            assertEquals(((Class<?>) c[1]).getName(), i.getComponent().getClassName());
            assertEquals(c[2], i.getStringExtra("to"));
        }
        // abrimeMensaje together with a numeric mensaje_id: the id travels as an int extra while
        // the target stays the messages list.
        push(data("abrimeMensaje", "si", "mensaje_id", "12"), "Aviso", "Texto");
        // getIntExtra returns its default 0 when no int extra exists, so reading 12 proves the id
        // was set.
        assertEquals(12, target(posted()).getIntExtra("mensaje_id", 0));
        assertEquals("MensajesFragment", target(posted()).getStringExtra("to"));
    }

    @Test
    public void tappingTheNotificationOpensTheMessageOrTheProformaGroups() throws Exception {
        MainActivity main = loginAs(DIEGO, DIEGO_CLAVE);
        waitFor("home", () -> main.findViewById(R.id.mProformas) != null);

        push(data("mensaje_id", "1"), "Nuevo mensaje", "Marta te respondió");
        // tap() sends the PendingIntent and launches the activity it started; a mensaje_id
        // notification then shows the conversation.
        MainBackActivity back = tap(posted());
        waitFor("the conversation", () -> current(back) instanceof MensajeFragment);

        push(data("abrimeGrupoProforma", "si", "proformaGrupo_id", "1"), "Proformas", "Tiene una proforma pendiente");
        // The group notification opens the group list, which holds this user's two groups.
        MainBackActivity grupos = tap(posted());
        assertEquals(2, list(grupos, ProformasGruposFragment.class, R.id.rv, 1).getAdapter().getItemCount());
    }

    @Test
    public void aLaunchWithThePushDataRoutesToTheMessageOrTheProformaGroups() {
        // The login comes first; each tray launch below then reaches the main screen.
        loginAs(DIEGO, DIEGO_CLAVE);

        // The splash hands on to the main screen, which in turn starts MainBackActivity at the
        // conversation.
        MainActivity main = fromTray(data("mensaje_id", "1"));
        MainBackActivity back = follow(main, MainBackActivity.class);
        waitFor("the conversation", () -> current(back) instanceof MensajeFragment);

        main = fromTray(data("abrimeGrupoProforma", "si", "proformaGrupo_id", "1", "mentoria_nro", "1"));
        assertEquals(2, list(follow(main, MainBackActivity.class), ProformasGruposFragment.class, R.id.rv, 1).getAdapter().getItemCount());

        // A single proforma cannot be opened from outside its list: home
        MainActivity home = fromTray(data("abrimeProforma", "si", "mentoria_nro", "1"));
        // The main screen shows MainFragment and starts nothing further.
        waitFor("home", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof MainFragment);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theTokenGoesWithLoginFollowsARefreshAndIsDeletedAtLogout() throws Exception {
        MainActivity main = loginAs(DIEGO, DIEGO_CLAVE);
        // After login the same token is kept in GlobalVariables and stored on user 2 in the
        // backend.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, GlobalVariables.token);
        assertEquals(token, fbToken(2));

        FirebaseInstanceId.getInstance().deleteInstanceId();   // the push service hands out a new token
        // onTokenRefresh is called by hand on a built service, after the instance was deleted so a
        // new token is handed out.
        Robolectric.buildService(MiFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        String nuevo = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(token, nuevo);
        assertEquals(nuevo, GlobalVariables.token);
        // The server copy is polled until it matches the new token.
        waitFor("the server to hold the new token", () -> nuevo.equals(fbToken(2)));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.ml_logout, 0);
        waitFor("the restart", main::isFinishing);
        // Logout deletes the instance, so the token now read differs from the last one.
        assertNotEquals(nuevo, FirebaseInstanceId.getInstance().getToken());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart goes to the splash with the logout extra set to true.
        assertTrue(restart.getBooleanExtra("logout", false));
    }

    @Test
    public void aRefreshWithNoUserIsOnlyKept() {
        // No user is logged in, so the refresh only updates GlobalVariables.token.
        Robolectric.buildService(MiFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, GlobalVariables.token);
        settle(500);
        // The half-second settle gives any upload time to happen; none of users 1 to 5 holds the
        // token afterwards.
        for (int id = 1; id <= 5; id++) assertNotEquals(token, fbToken(id));
    }

    // ---- helpers

    /** Delivers a push as the push service would hand it to the app's service. */
    static void push(Map<String, String> data, String title, String body) {
        // A RemoteMessage built from the map, title and body is handed straight to
        // onMessageReceived on a freshly created service.
        Robolectric.buildService(MiFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data, title, body));
    }

    /**
     * Arguments are read in pairs as key and value, so data("a", "1", "b", "2") gives {a=1, b=2};
     * a repeated key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    static Map<String, String> data(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification posted() {
        // Reads id 0 only and fails the test with a message when nothing was posted there.
        Notification n = shadowOf(notifications()).getNotification(0);
        assertNotNull("no notification posted", n);
        return n;
    }

    /** What a tap on the notification starts. */
    static Intent target(Notification n) {
        // The intent saved inside the PendingIntent, read without sending it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Taps the notification: the host sends its PendingIntent and starts what it holds. */
    static MainBackActivity tap(Notification n) throws Exception {
        n.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A tapped notification here must start MainBackActivity, which is then launched with the
        // very intent it started.
        assertEquals(MainBackActivity.class.getName(), started.getComponent().getClassName());
        return launch(MainBackActivity.class, started);
    }

    /** A notification tapped while the app was in the background: the splash is launched with the push data as extras. */
    static MainActivity fromTray(Map<String, String> data) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        for (Map.Entry<String, String> e : data.entrySet()) i.putExtra(e.getKey(), e.getValue());
        SplashActivity splash = launch(SplashActivity.class, i);
        // The splash's hand-off is waited for, then followed into the main screen it started.
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, MainActivity.class);
    }

    static String fbToken(int userId) {
        // Linear scan of usuarios by id; null when no user has that id.
        for (com.google.gson.JsonElement u : Backend.db.getAsJsonArray("usuarios"))
            if (u.getAsJsonObject().get("id").getAsInt() == userId) return u.getAsJsonObject().get("fb_token").getAsString();
        return null;
    }


    /** The texts of all rows, scrolling through them as a user would. */
    static List<String> allTexts(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // An adapter not yet set gives an empty list instead of failing.
        if (rv.getAdapter() == null) return out;
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            // scrollToPosition only requests a scroll; the explicit measure and layout at the
            // current size apply it now, so the holder at i can be looked up.
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            // A holder still missing after layout is skipped.
            if (h != null) out.addAll(texts(h.itemView));
        }
        return out;
    }

    static int position(RecyclerView rv, String text) {
        // Returns the first position whose row texts contain the given text, or -1 when none does.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            // The settle lets the scroll lay out before the holder at i is looked up.
            settle(50);
            if (texts(rv.findViewHolderForAdapterPosition(i).itemView).contains(text)) return i;
        }
        return -1;
    }
}
