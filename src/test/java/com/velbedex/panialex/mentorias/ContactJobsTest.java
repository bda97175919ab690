/*
 * Drives the app's contact flows end to end: each test logs in as a seeded user, reaches a message
 * form (through the conversations' recipient picker, a user's profile or a drawer entry addressed
 * to the administrator), fills it, sends it, and then reads the last entry the backend stored in
 * its "mensajes" array. The helpers share the MainBackActivity started from the drawer.
 * sendAndFollow must come after the form is filled, because it follows the activity start that a
 * successful send makes. Validation is checked by tapping Enviar while fields are still empty.
 */
package com.velbedex.panialex.mentorias;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** New conversations, meeting requests and messages to the admin. */
public class ContactJobsTest extends AppHarness {

    /** Logs in, opens the conversations from the drawer and taps the new-message button. */
    private MainBackActivity recipients(String email, String clave) {
        MainActivity main = loginAs(email, clave);
        main.navView.getMenu().performIdentifierAction(R.id.ml_mensajes, 0);
        MainBackActivity back = follow(main, MainBackActivity.class);
        // The new-message button is tapped only once GlobalVariables.working is empty; the next
        // wait then holds until the picker shows at least one text.
        waitFor("the conversations", () -> GlobalVariables.working.isEmpty());
        back.findViewById(R.id.bt_add).performClick();
        waitFor("the recipients", () -> rows(back).size() > 0);
        return back;
    }

    /**
     * Visible texts, not adapters: each recipient row gives two entries, name then role, so one
     * matching user yields a list of size 2.
     */
    private static List<String> rows(MainBackActivity back) {
        RecyclerView rv = back.findViewById(R.id.rv_mensajes_to);
        return texts(rv);
    }

    /** The view of the pager page of that class. */
    private static View page(MainBackActivity back, Class<?> cls) {
        // The main container holds the pager fragment and its pages are child fragments, so the
        // lookup goes through getChildFragmentManager; a page not yet created throws.
        Fragment pager = back.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (Fragment f : pager.getChildFragmentManager().getFragments())
            if (cls.isInstance(f)) return f.getView();
        throw new AssertionError("No page " + cls.getSimpleName());
    }

    /**
     * A View-rooted variant of the harness's type, so ids are resolved inside one page's form
     * rather than across the whole activity, where both pager pages may hold the same id.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Relies on the backend appending each new message at the end of its array.
     */
    private static JsonObject lastMessage() {
        JsonArray m = Backend.db.getAsJsonArray("mensajes");
        return m.get(m.size() - 1).getAsJsonObject();
    }

    /** Taps Enviar and waits for the app to open the conversations screen. */
    private static MainBackActivity sendAndFollow(MainBackActivity back, View form) {
        form.findViewById(R.id.btEnviar).performClick();
        // Waits for a started activity rather than a reply, since follow reads the next started
        // intent and fails if there is none.
        waitFor("the conversations screen", () -> shadowOf(back).peekNextStartedActivity() != null);
        return follow(back, MainBackActivity.class);
    }

    @Test
    public void startConversationWithPickedUser() {
        MainBackActivity back = recipients("mentor@mentorias.example", "mentor123");
        // Pairs come in adapter order: name, then role.
        assertEquals(List.of("Diego Acosta", "Emprendedor", "Lucía Giménez", "Emprendedor", "Carlos Rojas", "Administrador"), rows(back));
        tap(back.findViewById(R.id.rv_mensajes_to), "Lucía Giménez");
        waitFor("the new-message pager", () -> back.findViewById(R.id.MensajeViewpager) != null);
        settle(200);
        View form = page(back, MensajeNewFragment.class);
        // The recipient field shows only the first name of the picked user.
        assertEquals("Lucía", ((TextView) form.findViewById(R.id.txtPara)).getText().toString());

        // Both fields are empty: the title is checked first, then the message, each on its own
        // tap.
        form.findViewById(R.id.btEnviar).performClick();
        sees(back, "Debe escribir un titulo");
        type(form, R.id.txtTituloI, "Plan de ventas");
        form.findViewById(R.id.btEnviar).performClick();
        sees(back, "Debe escribir un mensaje");
        type(form, R.id.txtMensajeReu, "Revisemos el plan \"nuevo\"");
        // Counted just before the send, so before + 1 proves that exactly one message was stored.
        int before = Backend.db.getAsJsonArray("mensajes").size();
        MainBackActivity list = sendAndFollow(back, form);

        assertEquals(before + 1, Backend.db.getAsJsonArray("mensajes").size());
        JsonObject m = lastMessage();
        // Seeded ids: the mentor is 1 and Lucía Giménez is 3.
        assertEquals(1, m.get("from_user_id").getAsInt());
        assertEquals(3, m.get("to_user_id").getAsInt());
        assertEquals("Revisemos el plan \"nuevo\"", m.get("texto").getAsString());
        waitFor("the new conversation in the list", () -> shows(list, "Plan de ventas"));
    }

    @Test
    public void searchRecipients() {
        MainBackActivity back = recipients("admin@mentorias.example", "admin123");
        buscar("GIM");
        // buscar only opens the bar and types the word; this tap runs the search.
        MainBackActivity.btn_searchThis.performClick();
        waitFor("the result", () -> rows(back).size() == 2);
        assertEquals(List.of("Lucía Giménez", "Emprendedor"), rows(back));

        buscar("zzz");
        MainBackActivity.btn_searchThis.performClick();
        sees(back, "No se encontraron coincidencias");
        // A search with no match shows the notice and keeps the previous result rows.
        assertEquals(List.of("Lucía Giménez", "Emprendedor"), rows(back));
    }

    @Test
    public void requestMeeting() {
        MainBackActivity back = recipients("mentor@mentorias.example", "mentor123");
        tap(back.findViewById(R.id.rv_mensajes_to), "Diego Acosta");
        waitFor("the new-message pager", () -> back.findViewById(R.id.MensajeViewpager) != null);
        ((ViewPager) back.findViewById(R.id.MensajeViewpager)).setCurrentItem(1);
        settle(200);
        View form = page(back, SolicitudReunionFragment.class);
        ((DatePicker) form.findViewById(R.id.txtfecha)).updateDate(2027, 2, 5);
        TimePicker hora = form.findViewById(R.id.txtHora);
        hora.setHour(9);
        hora.setMinute(30);
        type(form, R.id.txtMensajeReu, "Revisión del plan");
        MainBackActivity list = sendAndFollow(back, form);

        JsonObject m = lastMessage();
        assertEquals(1, m.get("from_user_id").getAsInt());
        assertEquals(2, m.get("to_user_id").getAsInt());
        // A meeting request is flagged by solicitud_reunion 1 and sent to Diego Acosta, id 2.
        assertEquals(1, m.get("solicitud_reunion").getAsInt());
        assertEquals("Agenda 05/03/2027 09:30", m.get("titulo").getAsString());
        assertEquals("2027-03-05 09:30:00", m.get("fecha_reunion").getAsString());
        assertEquals("Revisión del plan", m.get("texto").getAsString());
        waitFor("the request in the list", () -> shows(list, "Agenda 05/03/2027 09:30"));
    }

    @Test
    public void messageUserFromProfile() {
        MainActivity main = loginAs("emprendedor@mentorias.example", "emprende123");
        MainBackActivity back = usuarios(main);
        RecyclerView rv = back.findViewById(R.id.rv_conteiner);
        tap(rv, "Lucía Giménez");
        // Both conditions are needed: the profile's data has finished loading and its send button
        // is shown.
        waitFor("the profile", () -> GlobalVariables.working.isEmpty() && back.findViewById(R.id.btnSendMsg).getVisibility() == View.VISIBLE);
        back.findViewById(R.id.btnSendMsg).performClick();
        waitFor("the form", () -> back.findViewById(R.id.txtPara) != null);
        assertEquals("Lucía", ((TextView) back.findViewById(R.id.txtPara)).getText().toString());
        // Outside the pager the form sits directly in the main container, so that container is its
        // root.
        View form = back.findViewById(R.id.main_container);
        type(form, R.id.txtTituloI, "Feria");
        type(form, R.id.txtMensajeReu, "¿Compartimos el puesto?");
        sendAndFollow(back, form);
        JsonObject m = lastMessage();
        assertEquals(2, m.get("from_user_id").getAsInt());
        assertEquals(3, m.get("to_user_id").getAsInt());
        assertEquals("Feria", m.get("titulo").getAsString());
    }

    @Test
    public void contactAdministrator() {
        MainActivity main = loginAs("invitado@mentorias.example", "invitado123");
        main.navView.getMenu().performIdentifierAction(R.id.ml_contactanos, 0);
        follow(main, MainBackActivity.class);
        settle(200);
        // turned: the restored form is still the one to the administrator
        MainBackActivity back = (MainBackActivity) launched.get(launched.size() - 1).recreate().get();
        settle(200);
        // The rebuilt form must still know its recipient, so the user-id error never appears.
        assertFalse(shows(back, "Error no se puede obtener el user_id"));
        assertEquals("Admin", ((TextView) back.findViewById(R.id.txtPara)).getText().toString());
        assertTrue(shows(back, "Mensaje nuevo"));
        View form = back.findViewById(R.id.main_container);
        type(form, R.id.txtTituloI, "Consulta");
        type(form, R.id.txtMensajeReu, "¿Cómo me inscribo?");
        sendAndFollow(back, form);
        JsonObject m = lastMessage();
        // Seeded ids: the guest is 5 and the administrator is 4.
        assertEquals(5, m.get("from_user_id").getAsInt());
        assertEquals(4, m.get("to_user_id").getAsInt());
        assertEquals("Consulta", m.get("titulo").getAsString());
    }

    @Test
    public void askToPromoteVenture() {
        MainActivity main = loginAs("emprendedor@mentorias.example", "emprende123");
        main.navView.getMenu().performIdentifierAction(R.id.ml_promocionarEmprendimiento, 0);
        MainBackActivity back = follow(main, MainBackActivity.class);
        settle(200);
        EditText titulo = back.findViewById(R.id.txtTituloI);
        // The title arrives filled and disabled, so only the message can fail validation.
        assertEquals("Solicitud de promoción", titulo.getText().toString());
        assertFalse(titulo.isEnabled());
        assertEquals("Admin", ((TextView) back.findViewById(R.id.txtPara)).getText().toString());
        View form = back.findViewById(R.id.main_container);
        form.findViewById(R.id.btEnviar).performClick();
        sees(back, "Debe escribir un mensaje");
        type(form, R.id.txtMensajeReu, "Vendemos carteras de cuero");
        sendAndFollow(back, form);
        JsonObject m = lastMessage();
        assertEquals(2, m.get("from_user_id").getAsInt());
        assertEquals(4, m.get("to_user_id").getAsInt());
        assertEquals("Solicitud de promoción", m.get("titulo").getAsString());
    }
}
