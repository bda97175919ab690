/*
 * Drives the proforma screens end to end under Robolectric: each test logs in, opens the group
 * list from the home button or the drawer, taps down to a group's proformas and then to one
 * proforma, and reads the rows of the list shown at each step. The helpers chain in that order:
 * groups() returns the back-stack activity, openProforma() taps a group and then a proforma
 * through open(), and open() relies on list() to wait until the next fragment is shown with enough
 * rows. Some tests edit Backend.db before a screen loads to force a state, and the saving tests
 * compare the historicos array before and after the tap. GlobalVariables.working is waited on
 * until empty before some taps, and is expected back to an empty string once a save or a download
 * ends.
 */
package com.velbedex.panialex.mentorias;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velbedex.panialex.mentorias.adapters.ProformaDetListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The proforma groups, a group's proformas, filling one in, saving it and downloading a file answer. */
public class ProformaJobsTest extends AppHarness {

    /**
     * Credentials of the emprendedor account; the two groups asserted in the first test belong to
     * it.
     */
    static final String DIEGO = "emprendedor@mentorias.example", DIEGO_CLAVE = "emprende123";

    @Test
    public void groupsFromTheHomeButtonAndTheDrawer() {
        MainActivity main = loginAs(DIEGO, DIEGO_CLAVE);
        // The wait only needs the home layout to be inflated; the visibility is checked separately
        // because a guest keeps this view in the layout with GONE.
        waitFor("home", () -> main.findViewById(R.id.mProformas) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mProformas).getVisibility());
        main.findViewById(R.id.mProformas).performClick();
        // follow() yields the activity the tap started; the group list is a fragment inside that
        // MainBackActivity.
        MainBackActivity back = follow(main, MainBackActivity.class);
        RecyclerView rv = list(back, ProformasGruposFragment.class, 2);
        // Each group row gives two texts, its stage title and one string joining the owner and the
        // mentor with a newline, so two groups give four texts in this order.
        assertEquals(Arrays.asList("Etapa 1: Diagnóstico", "Emprendedor Diego Acosta\nMentor Marta Benítez",
                "Etapa 2: Cierre", "Emprendedor Diego Acosta\nMentor Marta Benítez"), texts(rv));

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.ml_proformas, 0);
        // The drawer item must start the same screen; here the same two groups are counted through
        // the adapter instead of their texts.
        MainBackActivity fromDrawer = follow(main, MainBackActivity.class);
        assertEquals(2, list(fromDrawer, ProformasGruposFragment.class, 2).getAdapter().getItemCount());
    }

    @Test
    public void backLeavesTheGroupsAfterTheMessagesOpenedFromThem() {
        MainBackActivity back = groups(DIEGO, DIEGO_CLAVE);
        list(back, ProformasGruposFragment.class, 2);
        // The messages entry is tapped only after the group load has left GlobalVariables.working
        // empty.
        waitFor("the groups screen", () -> GlobalVariables.working.isEmpty());
        back.findViewById(R.id.cl_msg).performClick();
        MainBackActivity messages = follow(back, MainBackActivity.class);
        waitFor("the conversations", () -> GlobalVariables.working.isEmpty());
        // Back on the messages screen must finish only that activity; the groups activity below it
        // then finishes on its own back press, showing that the messages screen was stacked on it
        // rather than replacing it.
        messages.onBackPressed();
        assertTrue(messages.isFinishing());
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void guestsGetNoProformas() {
        MainActivity main = loginAs("invitado@mentorias.example", "invitado123");
        // For a guest the proformas button cannot signal a loaded home, since it stays in the
        // layout hidden, so the wait is on the news list getting its adapter.
        waitFor("home", () -> main.findViewById(R.id.rv_news) != null && ((RecyclerView) main.findViewById(R.id.rv_news)).getAdapter() != null);
        assertEquals(View.GONE, main.findViewById(R.id.mProformas).getVisibility());
        // The drawer entry is hidden as well, not only the home button.
        assertFalse(((NavigationView) main.findViewById(R.id.navview)).getMenu().findItem(R.id.ml_proformas).isVisible());
    }

    @Test
    public void aGroupsProformasWithTheirStates() {
        // The mentor sees both emprendedores' groups: their rows carry the owner's name
        MainBackActivity back = groups("mentor@mentorias.example", "mentor123");
        // The mentor sees three groups, one more than the emprendedor; the third row belongs to
        // the other emprendedor, which its owner line shows.
        RecyclerView rv = list(back, ProformasGruposFragment.class, 3);
        assertEquals("Emprendedor Lucía Giménez\nMentor Marta Benítez", text(rv, 2, R.id.txtNombres));

        // Group 0 holds two proformas; each row yields title with owner, description and state,
        // and the second row's description also carries its agenda's date and time.
        RecyclerView proformas = open(back, rv, 0, ProformasFragment.class, 2);
        assertEquals(Arrays.asList("Diagnóstico inicial - Diego Acosta", "Situación actual del emprendimiento", "Completado"), texts(row(proformas, 0)));
        assertEquals(Arrays.asList("Plan de trabajo - Diego Acosta", "Metas y acuerdos de la mentoría Agenda 20/05/2024 10:00", "Pendiente"), texts(row(proformas, 1)));
        // The state colours these assertions pin: Completado and Finalizado use colorGreenDark,
        // Pendiente uses Color.RED, Vencido and Inactivo use colorGreyArrow.
        int green = ContextCompat.getColor(back, R.color.colorGreenDark), grey = ContextCompat.getColor(back, R.color.colorGreyArrow);
        assertEquals(green, estadoColor(proformas, 0));
        assertEquals(Color.RED, estadoColor(proformas, 1));

        // reopen() goes back through the toolbar so the group list is shown again before the next
        // group is tapped; group 1 holds the two proformas in grey states.
        proformas = reopen(back, 1, 2);
        assertEquals("Vencido", text(proformas, 0, R.id.txtEstado));
        assertEquals(grey, estadoColor(proformas, 0));
        assertEquals("Inactivo", text(proformas, 1, R.id.txtEstado));
        assertEquals(grey, estadoColor(proformas, 1));

        proformas = reopen(back, 2, 2);
        assertEquals(Arrays.asList("Evaluación final - Lucía Giménez", "Resultados de la mentoría", "Finalizado"), texts(row(proformas, 1)));
        assertEquals(green, estadoColor(proformas, 1));
    }

    @Test
    public void aProformaShowsEachFieldTypeWithItsAnswers() {
        MainBackActivity back = groups(DIEGO, DIEGO_CLAVE);
        // Group 0, proforma 0, six rows: a header, then one row per field in the order text, radio
        // with three options, radio with two, checkboxes, file.
        RecyclerView rv = openProforma(back, 0, 0, 6);   // Diagnóstico inicial, Completado
        assertEquals(Arrays.asList("Diagnóstico inicial", "Situación actual del emprendimiento"),
                texts(row(rv, 0)).subList(0, 2));

        // Row 1 is the text field; its title, instructions and saved answer come from the
        // fixture's first question.
        View texto = row(rv, 1);
        assertEquals("Describa su emprendimiento", text(texto, R.id.txtTituloI));
        assertEquals("Qué vende, a quién y dónde.", text(texto, R.id.txtInstruccionesI));
        EditText respuesta = texto.findViewById(R.id.txtRespuesta);
        assertEquals("Carteras y billeteras de cuero vendidas por redes sociales.", respuesta.getText().toString());
        // The answer is editable because this proforma's state allows editing; the Vencido case in
        // a later test has it disabled.
        assertTrue(respuesta.isEnabled());
        texto.findViewById(R.id.btnInfo_i).performClick();
        // The info button shows the instructions as a message; the settle gives it time to appear
        // before shows() looks for it.
        settle(200);
        assertTrue(shows(back, "Qué vende, a quién y dónde."));

        View radio = row(rv, 2);
        // This radio field has no instructions, so its info button is hidden.
        assertEquals(View.GONE, radio.findViewById(R.id.btnInfo_r).getVisibility());
        // options() keeps only visible buttons, so a field with three choices shows rgb1 to rgb3
        // and leaves rgb4 and rgb5 out.
        assertEquals(Arrays.asList("Si", "No", "En proceso"), options(radio, R.id.rgb1, R.id.rgb2, R.id.rgb3, R.id.rgb4, R.id.rgb5));
        assertTrue(((RadioButton) radio.findViewById(R.id.rgb1)).isChecked());

        View dos = row(rv, 3);
        assertEquals("¿Está formalizado?", text(dos, R.id.txtTituloR));
        assertEquals(Arrays.asList("Si", "No"), options(dos, R.id.rgb1, R.id.rgb2, R.id.rgb3, R.id.rgb4, R.id.rgb5));
        assertTrue(((RadioButton) dos.findViewById(R.id.rgb2)).isChecked());

        View checks = row(rv, 4);
        assertEquals(Arrays.asList("Tienda física", "Redes sociales", "Página web", "Ferias", "Otros"),
                options(checks, R.id.cb1, R.id.cb2, R.id.cb3, R.id.cb4, R.id.cb5));
        // The saved answer checks the second and fourth channels and leaves the first unchecked.
        assertTrue(((CheckBox) checks.findViewById(R.id.cb2)).isChecked() && ((CheckBox) checks.findViewById(R.id.cb4)).isChecked());
        assertFalse(((CheckBox) checks.findViewById(R.id.cb1)).isChecked());

        View archivo = row(rv, 5);
        assertEquals("Plan de negocios", text(archivo, R.id.txtTituloF));
        assertEquals("plan_negocios.pdf", text(archivo, R.id.txt_file_other));

        // The radio row's holder (first option checked) bound to the two-option row, as the list
        // does when it recycles it: that row's answer stays "No"
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(row(rv, 2)), 3);
        // mDataset is static on the adapter, so field 3's answers are read there directly; the x_
        // prefix marks the chosen option, here resp2 ("No") while resp1 keeps its plain text, so
        // rebinding with the radio row's holder did not carry its first-option check over.
        assertEquals(Arrays.asList("Si", "x_No"), Arrays.asList(ProformaDetListAdapter.mDataset[3].getResp1(), ProformaDetListAdapter.mDataset[3].getResp2()));
    }

    @Test
    public void aClosedProformaLocksItsTwoOptionFieldAndAFieldWithoutTypeShowsNothing() {
        // The screen reads this state when it loads, so the edit has to come before groups() is
        // called.
        Backend.db.getAsJsonArray("proforma_users").get(0).getAsJsonObject().addProperty("estado", "F");
        // Question index 3 is list row 4, because row 0 is the header; without tipo_campo no
        // detail layout of that row is shown.
        Backend.db.getAsJsonArray("proforma_preguntas").get(3).getAsJsonObject().remove("tipo_campo");
        RecyclerView rv = openProforma(groups(DIEGO, DIEGO_CLAVE), 0, 0, 6);   // Diagnóstico inicial, Finalizado
        // With the proforma closed both radio fields are disabled, the three-option one and the
        // two-option one.
        assertFalse(row(rv, 2).findViewById(R.id.rgb1).isEnabled());
        assertFalse(row(rv, 3).findViewById(R.id.rgb1).isEnabled());
        assertFalse(row(rv, 3).findViewById(R.id.rgb2).isEnabled());
        // "Canales de venta", without its type
        for (int id : new int[]{R.id.cl_detalle_i, R.id.cl_detalle_r, R.id.cl_detalle_c, R.id.cl_detalle_f})
            assertEquals(View.GONE, row(rv, 4).findViewById(id).getVisibility());
        // The file row after the untyped one still binds, so the missing type only affects its own
        // row.
        assertEquals("Plan de negocios", text(row(rv, 5), R.id.txtTituloF));
    }

    @Test
    public void onlyPendingOrCompletedProformasCanBeEditedAndSaved() {
        MainBackActivity back = groups(DIEGO, DIEGO_CLAVE);
        // Group 1, proforma 0, three rows; its state forbids editing, so its fields come disabled
        // and a save is refused locally.
        RecyclerView rv = openProforma(back, 1, 0, 3);   // Plan de trabajo, Vencido
        assertFalse(row(rv, 1).findViewById(R.id.txtRespuesta).isEnabled());
        assertFalse(row(rv, 2).findViewById(R.id.rgb1).isEnabled());
        // The history size is taken before the tap, so the later assertion shows that nothing was
        // written.
        int antes = Backend.db.getAsJsonArray("historicos").size();
        back.findViewById(R.id.btEnviar).performClick();
        settle(200);
        assertTrue(shows(back, "Solo se puede guardar los Pendientes"));
        // The refusal keeps the user on the proforma itself.
        assertTrue(current(back) instanceof ProformaFragment);
        assertEquals(antes, Backend.db.getAsJsonArray("historicos").size());

        // Cancelar leaves without saving
        back.findViewById(R.id.bt_cancelar).performClick();
        // Cancelar returns to the group's proformas list without writing anything.
        list(back, ProformasFragment.class, 2);
    }

    @Test
    public void savingSendsTheAnswersToTheHistory() {
        MainBackActivity back = groups(DIEGO, DIEGO_CLAVE);
        // Group 0, proforma 1, four rows: header, text, radio, text.
        RecyclerView rv = openProforma(back, 0, 1, 4);   // Plan de trabajo, Pendiente
        ((EditText) row(rv, 1).findViewById(R.id.txtRespuesta)).setText("Vender en dos ferias por mes");
        // Clicking rgb2 chooses the second option, which the saved history marks with the x_
        // prefix.
        row(rv, 2).findViewById(R.id.rgb2).performClick();
        ((EditText) row(rv, 3).findViewById(R.id.txtRespuesta)).setText("Enviar la planilla de costos");
        back.findViewById(R.id.btEnviar).performClick();

        // Returning to the proformas list is the sign that the save went through; that proforma's
        // state then reads Completado.
        waitFor("the proformas again", () -> current(back) instanceof ProformasFragment);
        assertEquals("Completado", text(list(back, ProformasFragment.class, 2), 1, R.id.txtEstado));
        List<JsonObject> saved = new ArrayList<>();
        // Only history rows of proforma_id 2 are kept; they are expected in field order, so
        // saved.get(1) is the radio answer.
        Backend.db.getAsJsonArray("historicos").forEach(h -> {
            if (h.getAsJsonObject().get("proforma_id").getAsInt() == 2) saved.add(h.getAsJsonObject());
        });
        // One history row per field: two texts and one radio make three.
        assertEquals(3, saved.size());
        assertEquals("Vender en dos ferias por mes", saved.get(0).get("resp1").getAsString());
        // The radio row stores every option, unchosen ones as plain text and the chosen one with
        // x_, so clicking rgb2 gives Alta, x_Media, Baja.
        assertEquals(Arrays.asList("Alta", "x_Media", "Baja"), Arrays.asList(saved.get(1).get("resp1").getAsString(),
                saved.get(1).get("resp2").getAsString(), saved.get(1).get("resp3").getAsString()));
        assertEquals("Enviar la planilla de costos", saved.get(2).get("resp1").getAsString());
        // Every row also carries the same user, group, agenda and proforma title, not only its
        // answer.
        for (JsonObject h : saved) {
            assertEquals(2, h.get("user_id").getAsInt());
            assertEquals(1, h.get("proforma_grupo_id").getAsInt());
            assertEquals(2, h.get("agenda_id").getAsInt());
            assertEquals("Plan de trabajo", h.get("titulo_proforma").getAsString());
        }
        assertEquals("", GlobalVariables.working);
    }

    @Test
    public void aSaveTheServerRefusesLeavesTheAnswersOnScreen() {
        MainBackActivity back = groups(DIEGO, DIEGO_CLAVE);
        RecyclerView rv = openProforma(back, 0, 1, 4);   // Plan de trabajo, Pendiente
        ((EditText) row(rv, 1).findViewById(R.id.txtRespuesta)).setText("Vender en dos ferias por mes");
        // meanwhile the proforma expired
        Backend.db.getAsJsonArray("proforma_users").forEach(p -> {
            if (p.getAsJsonObject().get("proforma_id").getAsInt() == 2) p.getAsJsonObject().addProperty("estado", "V");
        });
        int antes = Backend.db.getAsJsonArray("historicos").size();
        back.findViewById(R.id.btEnviar).performClick();
        waitFor("the refusal", () -> shows(back, "La proforma ya no se puede modificar"));
        assertTrue(current(back) instanceof ProformaFragment);
        // The typed answer is still in its field after the refusal.
        assertEquals("Vender en dos ferias por mes", ((EditText) row(rv, 1).findViewById(R.id.txtRespuesta)).getText().toString());
        assertEquals(antes, Backend.db.getAsJsonArray("historicos").size());
        // working is cleared on a refused save as well.
        assertEquals("", GlobalVariables.working);
    }

    @Test
    public void theFileAnswerIsDownloadedAndOpened() throws Exception {
        MainBackActivity back = groups(DIEGO, DIEGO_CLAVE);
        RecyclerView rv = openProforma(back, 0, 0, 6);
        // Both storage permissions are granted before the tap; the permission-less test below
        // leaves them out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device's SD card: mounted, its public folders under its root
        Path sd = RuntimeEnvironment.getTempDirectory().create("sdcard");
        // The same temporary folder is both the storage root and the public folder, so the
        // download is expected under sd/Download.
        ShadowEnvironment.setExternalStorageDirectory(sd);
        ShadowEnvironment.setExternalStoragePublicDirectory(sd);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        row(rv, 5).findViewById(R.id.cl_link_f).performClick();

        // The viewer starts only once the download ends, so the test waits for a started activity
        // instead of a fixed time.
        waitFor("the viewer", () -> shadowOf(back).peekNextStartedActivity() != null);
        Intent view = shadowOf(back).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().endsWith("plan_negocios.pdf"));
        // The bytes written on the card must equal the file the backend serves under that path.
        assertArrayEquals(Backend.files.get("/proformas/plan_negocios.pdf"), Files.readAllBytes(sd.resolve("Download/plan_negocios.pdf")));
        assertTrue(shows(back, "Descarga completada"));
        assertEquals("", GlobalVariables.working);
    }

    @Test
    public void withoutPermissionNothingIsDownloadedAndTheScreenStaysUsable() {
        MainBackActivity back = groups(DIEGO, DIEGO_CLAVE);
        RecyclerView rv = openProforma(back, 0, 0, 6);
        // No permission was granted in this test, so the tap must not download.
        row(rv, 5).findViewById(R.id.cl_link_f).performClick();
        settle(300);
        assertTrue(shows(back, "No tiene permiso"));
        // An activity may still have been started, but not one that views a file.
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(back).getNextStartedActivity().getAction());
        back.findViewById(R.id.bt_cancelar).performClick();
        // Cancel still returns to the proformas list, so the screen was left usable.
        list(back, ProformasFragment.class, 2);
    }

    // ---- helpers

    /** Logs in and opens the proforma groups from the home button. */
    static MainBackActivity groups(String email, String clave) {
        // Same path as the first test: wait for the home button, tap it, and take the activity it
        // starts.
        MainActivity main = loginAs(email, clave);
        waitFor("home", () -> main.findViewById(R.id.mProformas) != null);
        main.findViewById(R.id.mProformas).performClick();
        return follow(main, MainBackActivity.class);
    }

    /** From the groups: taps group g, then proforma p, and waits for its rows. */
    static RecyclerView openProforma(MainBackActivity back, int g, int p, int rows) {
        // The group and proforma lists are only waited on for one row; only the proforma's own
        // list waits for the caller's count.
        RecyclerView proformas = open(back, list(back, ProformasGruposFragment.class, 1), g, ProformasFragment.class, 1);
        return open(back, proformas, p, ProformaFragment.class, rows);
    }

    static RecyclerView open(MainBackActivity back, RecyclerView rv, int pos, Class<? extends Fragment> next, int rows) {
        // Clicking the row is the user's tap that replaces the shown fragment; list() then waits
        // for the replacement.
        row(rv, pos).performClick();
        return list(back, next, rows);
    }

    /** Back to the groups with the toolbar's back button, then group g. */
    static RecyclerView reopen(MainBackActivity back, int g, int rows) {
        // The toolbar back button returns to the group list inside the same activity.
        back.findViewById(R.id.bt_back).performClick();
        return open(back, list(back, ProformasGruposFragment.class, 1), g, ProformasFragment.class, rows);
    }

    /** The list of the shown fragment once it is of the class and holds the rows. */
    static RecyclerView list(MainBackActivity back, Class<? extends Fragment> cls, int rows) {
        // R.id.rv is the list id these proforma fragments share; screens with another id use the
        // four-argument form.
        return list(back, cls, R.id.rv, rows);
    }

    /** The row at pos, scrolled into view as a user would. */
    static String text(RecyclerView rv, int pos, int id) {
        return text(row(rv, pos), id);
    }

    static int estadoColor(RecyclerView rv, int pos) {
        // Reads the state label's current text colour, which the list sets per state.
        return ((TextView) row(rv, pos).findViewById(R.id.txtEstado)).getCurrentTextColor();
    }

    /** The texts of the visible options. */
    static List<String> options(View row, int... ids) {
        List<String> out = new ArrayList<>();
        // Only VISIBLE views count, so INVISIBLE or GONE buttons are left out and the result lists
        // just the choices the field offers.
        for (int id : ids) if (row.findViewById(id).getVisibility() == View.VISIBLE) out.add(text(row, id));
        return out;
    }
}
