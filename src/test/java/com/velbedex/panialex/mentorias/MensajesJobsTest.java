package com.velbedex.panialex.mentorias;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J30-J39: the conversations list, a conversation, replies, attachments, meeting requests, polling. */
@Config(shadows = MensajesJobsTest.RealSleep.class)
public class MensajesJobsTest extends AppHarness {
    static final String E = "emprendedor@mentorias.example", E_CLAVE = "emprende123";
    static final String M = "mentor@mentorias.example", M_CLAVE = "mentor123";

    /** The 3-second polls of the message screens sleep for real on their threads, as on a device. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) ShadowPausedSystemClock.sleep(millis);
            else try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Stops the polls before the server goes, so that none reaches the next test. */
    @After
    public void stopPolling() {
        MensajesFragment.fragmentShowing = false;
        MensajeFragment.fragmentShowing = false;
        settle(300);
    }

    @Test
    public void j30_conversationsFromDrawerAndBubble_showOtherTitleAvatarAndReadState() {
        MainActivity main = loginAs(E, E_CLAVE);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.navView.getMenu().performIdentifierAction(R.id.ml_mensajes, 0);
        Intent fromDrawer = shadowOf(main).getNextStartedActivity();
        assertEquals("MensajesFragment", fromDrawer.getStringExtra("to"));

        MainBackActivity back = openList(main);
        assertEquals(2, rows(back).getChildCount());
        // the other participant, the title, the loaded avatar and the unread (green, filled) bubble
        View row = rows(back).getChildAt(0);
        assertEquals("Marta Benítez", text(row, R.id.txtUserTitle));
        assertEquals("Agenda 20/05/2024 10:00", text(row, R.id.txtMensajeReu));
        assertEquals("Consulta sobre costos", text(rows(back).getChildAt(1), R.id.txtMensajeReu));
        waitFor("the avatar", () -> ((ImageView) row.findViewById(R.id.imgUser)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertEquals(R.drawable.ic_chat_bubble_black_24dp, bubble(row));
    }

    @Test
    public void j30_withMensajeId_opensThatConversationAfterLoading() {
        loginAs(E, E_CLAVE);
        // what a tapped message notification starts (MiFirebaseMessagingService.mostrarNotificacion)
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainBackActivity.class)
                .putExtra("to", "MensajesFragment").putExtra("mensaje_id", 1);
        MainBackActivity back = launch(MainBackActivity.class, tap);
        waitFor("the conversation", () -> shows(back, "Hola Diego, la revisamos el jueves."));
        assertEquals(1, MensajeFragment.mensaje_id);
    }

    @Test
    public void j31_searchFiltersLocallyByTitleTextOrOtherName() {
        // the mentor: 3 conversations, none unread, so no poll reloads over the result
        MainBackActivity back = openList(loginAs(M, M_CLAVE));
        assertEquals(3, rows(back).getChildCount());
        search(back, "COSTOS");
        waitFor("one row", () -> rows(back).getChildCount() == 1);
        assertEquals("Consulta sobre costos", text(rows(back).getChildAt(0), R.id.txtMensajeReu));
        search(back, "primer mes");
        waitFor("the row by its text", () -> rows(back).getChildCount() == 1 && text(rows(back).getChildAt(0), R.id.txtMensajeReu).equals("Informe de avance"));
        search(back, "diego");
        waitFor("the two rows with Diego", () -> rows(back).getChildCount() == 2);
        // one's own name matches nothing: the message, and the full list again
        search(back, "marta");
        waitFor("no matches", () -> shows(back, "No se encontraron coincidencias"));
        waitFor("the full list", () -> rows(back).getChildCount() == 3);
    }

    @Test
    public void j32_deleteRemovesTheConversationFromListAndServer() {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        rows(back).getChildAt(1).findViewById(R.id.imgMsgMore).performClick();
        tapPopup("Eliminar");
        waitFor("Mensaje borrado", () -> shows(back, "Mensaje borrado"));
        waitFor("one row left", () -> rows(back).getChildCount() == 1);
        assertEquals("Agenda 20/05/2024 10:00", text(rows(back).getChildAt(0), R.id.txtMensajeReu));
        assertNull(row("mensajes", 1));
        assertTrue(Backend.db.getAsJsonArray("mensajes_detalle").asList().stream().noneMatch(d -> d.getAsJsonObject().get("mensaje_id").getAsInt() == 1));
    }

    @Test
    public void j33_openShowsMessagesAndEnablesInputOnlyWhileActive() {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        RecyclerView thread = openConversation(back, 1);
        List<String> shown = texts(thread);
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("¿Podemos revisar la planilla de costos?", "Hola Diego, la revisamos el jueves.", "boceto_log...")));
        assertTrue(back.findViewById(R.id.txt_new_msg).isEnabled());
        assertEquals(View.GONE, back.findViewById(R.id.cl_disabled).getVisibility());
        waitFor("the other participant in the toolbar", () -> shows(back, "Marta B."));
        // reading it marks it read: back on the list its bubble is the grey outline
        back.findViewById(R.id.bt_back).performClick();
        waitFor("the list again", () -> back.findViewById(R.id.rv_mensajes) != null && rows(back).getChildCount() == 2);
        waitFor("read state", () -> bubble(rows(back).getChildAt(1)) == R.drawable.ic_chat_bubble_outline_black_24dp);
    }

    @Test
    public void j33_finishedMentoriaLocksTheInput() {
        // the mentor's conversation 3 with Lucía has ended
        MainBackActivity mentor = openList(loginAs(M, M_CLAVE));
        openConversation(mentor, 2);
        assertEquals("La mentoria ha finalizado", ((TextView) mentor.findViewById(R.id.txt_new_msg)).getText().toString());
        assertFalse(mentor.findViewById(R.id.txt_new_msg).isEnabled());
        assertFalse(mentor.findViewById(R.id.btnSend).isEnabled());
        assertEquals(View.VISIBLE, mentor.findViewById(R.id.cl_disabled).getVisibility());
    }

    // ---- helpers

    static MainBackActivity openList(MainActivity main) {
        main.findViewById(R.id.cl_msg).performClick();
        MainBackActivity back = follow(main, MainBackActivity.class);
        waitFor("the conversations", () -> rows(back).getChildCount() > 0);
        return back;
    }

    static RecyclerView rows(MainBackActivity back) {
        return back.findViewById(R.id.rv_mensajes);
    }

    static RecyclerView openConversation(MainBackActivity back, int index) {
        rows(back).getChildAt(index).performClick();
        waitFor("the conversation", () -> back.findViewById(R.id.rv_mensaje) != null
                && ((RecyclerView) back.findViewById(R.id.rv_mensaje)).getChildCount() > 0 && GlobalVariables.working.isEmpty());
        return back.findViewById(R.id.rv_mensaje);
    }

    static void search(MainBackActivity back, String word) {
        back.findViewById(R.id.cl_search).performClick();
        ((TextView) back.findViewById(R.id.txtSearch)).setText(word);
        back.findViewById(R.id.btStarSearch).performClick();
        waitFor("the search", () -> !MensajesFragment.searching);
    }

    /** Taps the item of the popup menu on screen, as a user would. */
    static void tapPopup(String title) {
        settle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError("No popup item " + title);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int bubble(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imgNewMsg)).getDrawable()).getCreatedFromResId();
    }

    static JsonObject row(String table, int id) {
        for (JsonElement e : Backend.db.getAsJsonArray(table))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    static void assertNull(Object o) {
        org.junit.Assert.assertNull(o);
    }
}
