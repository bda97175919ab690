/*
 * Robolectric tests that drive the forum and FAQ screens the way a user does: they log in, open a
 * drawer entry, tap rows and buttons, then check what the screen shows and what the in-memory
 * Backend.db JSON tables hold. The helpers chain drawer, then categoria, then tema, and each step
 * waits until GlobalVariables.working is empty and the next list has rows before going on. Some
 * tests seed Backend.db first, with extra topics, replies or earlier votes, to reach a case. Votes
 * are checked on screen through the counts and the grey colour filter, and on the server by
 * counting rows of the "votos" table.
 */
package com.velbedex.panialex.mentorias;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forum (categories, topics, replies, votes) and the FAQ. */
public class ForoFaqJobsTest extends AppHarness {

    /**
     * Account emails. Each test passes the password on its own. A reply posted as LUCIA is stored
     * with user_id 3 (responder), and a topic created as EMPRENDEDOR with user_id 2 (crearTema).
     */
    static final String LUCIA = "lucia.gimenez@mentorias.example", EMPRENDEDOR = "emprendedor@mentorias.example";

    /** Opens a drawer item of the main screen and follows the MainBackActivity it starts. */
    private static MainBackActivity drawer(MainActivity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(item, 0);
        // Returns the MainBackActivity that the menu action started, which the later waits then
        // poll.
        return follow(main, MainBackActivity.class);
    }

    /** Waits, app time running, until the activity shows every text given and nothing is pending. */
    private static void waitShows(Activity a, String... textos) {
        // Arrays.toString gives the wait a readable label such as "[General, Finanzas]". With no
        // texts, allMatch is true, so the wait then only needs the pending work to drain.
        waitFor(Arrays.toString(textos), () -> GlobalVariables.working.isEmpty() && Arrays.stream(textos).allMatch(t -> shows(a, t)));
    }

    /**
     * The generic findViewById infers RecyclerView. It returns null while the id is not in the
     * current layout, which is why several waits check for null first.
     */
    private static RecyclerView rv(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Logs in, opens the forum from the drawer and a category; the topic list is shown. */
    private static MainBackActivity categoria(String email, String clave, String categoria) {
        // Any user of the accounts used here reaches the forum grid from the drawer's ml_foro
        // item.
        MainBackActivity a = drawer(loginAs(email, clave), R.id.ml_foro);
        waitShows(a, categoria);
        // Tapping the category swaps the grid for its topic list. rv_foro_temas exists only after
        // that, so the next wait checks it for null before counting rows.
        tap(rv(a, R.id.rv), categoria);
        waitFor("the topics", () -> GlobalVariables.working.isEmpty() && rv(a, R.id.rv_foro_temas) != null && rv(a, R.id.rv_foro_temas).getChildCount() > 0);
        return a;
    }

    /** ...and then a topic of it; its replies are shown. */
    private static MainBackActivity tema(String email, String clave, String categoria, String tema) {
        // Builds on categoria, so the caller gets the same login and category before the topic is
        // tapped.
        MainBackActivity a = categoria(email, clave, categoria);
        tap(rv(a, R.id.rv_foro_temas), tema);
        // Rows in rv_foro_detalle mean the topic header (position 0) and its replies have been
        // bound.
        waitFor("the replies", () -> GlobalVariables.working.isEmpty() && rv(a, R.id.rv_foro_detalle) != null && rv(a, R.id.rv_foro_detalle).getChildCount() > 0);
        return a;
    }

    /**
     * Opens the drawer's ml_preguntas entry and waits until the FAQ list has at least one row with
     * nothing pending.
     */
    private static MainBackActivity faq(String email, String clave) {
        MainBackActivity a = drawer(loginAs(email, clave), R.id.ml_preguntas);
        waitFor("the FAQ", () -> GlobalVariables.working.isEmpty() && rv(a, R.id.rv_preguntas).getChildCount() > 0);
        return a;
    }

    /** The image Picasso put in the view from the server, not its placeholder or error image. */
    private static boolean cargada(ImageView img) {
        // Matched by simple class name. A placeholder or error resource is a different drawable
        // class, so this stays false until the downloaded image is bound.
        return img.getDrawable() != null && img.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    private static PorterDuffColorFilter tinte(String color) {
        // Builds the same filter the tests expect the app to set. assertEquals compares it with
        // the view's filter, matching colour and SRC_ATOP mode.
        return new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    private static PorterDuffColorFilter gris(Activity a) {
        // The grey that marks the voting choice not taken, or a choice no longer open to the user.
        return new PorterDuffColorFilter(a.getResources().getColor(R.color.colorGreySeparator), PorterDuff.Mode.SRC_ATOP);
    }

    private static long votos(String tipo, int item) {
        // Counts every vote row for one type and item, whatever its user or value. For example,
        // after one up vote on topic 8, votos("foro", 8) is 1.
        return Backend.db.getAsJsonArray("votos").asList().stream().map(e -> (JsonObject) e)
                .filter(v -> v.get("tipo").getAsString().equals(tipo) && v.get("item_id").getAsInt() == item).count();
    }

    /** A vote the user already gave, as the server keeps it. */
    private static void votoPrevio(int user, String tipo, int item, String voto) {
        // The row has the same fields the server's votes carry: user_id, tipo, item_id and voto
        // ("P" or "N" in these tests).
        JsonObject v = new JsonObject();
        v.addProperty("user_id", user);
        v.addProperty("tipo", tipo);
        v.addProperty("item_id", item);
        v.addProperty("voto", voto);
        // Appended straight to the server's table, so the app learns of it only from what the
        // server sends back.
        Backend.db.getAsJsonArray("votos").add(v);
    }

    @Test
    public void categoriasDesdeElMenuYDesdeElBotonForo() {
        // EMPRENDEDOR's password is passed alongside the email in every test that logs in as this
        // account.
        MainActivity main = loginAs(EMPRENDEDOR, "emprende123");
        MainBackActivity a = drawer(main, R.id.ml_foro);
        waitShows(a, "General", "Finanzas", "Marketing");
        RecyclerView rv = rv(a, R.id.rv);
        // Waits for the first three grid cells to hold their downloaded category images.
        waitFor("the images", () -> cargada(rv.getChildAt(0).findViewById(R.id.imgForoCat)) && cargada(rv.getChildAt(1).findViewById(R.id.imgForoCat))
                && cargada(rv.getChildAt(2).findViewById(R.id.imgForoCat)));
        // The categories are laid out two per row.
        assertEquals(2, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("General", "Finanzas", "Marketing"), texts(rv));
        // Expected tint for each row in display order: General, Finanzas, Marketing.
        String[] colores = {"#1E88E5", "#43A047", "#F4511E"};
        for (int i = 0; i < 3; i++) {
            ImageView img = rv.getChildAt(i).findViewById(R.id.imgForoCat);
            assertEquals(tinte(colores[i]), img.getColorFilter());
        }

        // The home screen's Foro button leads to the same grid.
        waitFor("the home list", () -> GlobalVariables.working.isEmpty() && ((RecyclerView) main.findViewById(R.id.rv_news)).getChildCount() > 0);
        // The click comes only after home's news list has rows and nothing is pending, so the
        // forum screen is not started while home is still loading.
        main.findViewById(R.id.mForo).performClick();
        MainBackActivity b = follow(main, MainBackActivity.class);
        waitShows(b, "General", "Finanzas", "Marketing");
    }

    @Test
    public void unaFilaReusadaNoGuardaLaImagenNiElTinteDeOtraCategoria() {
        // Finanzas without its color, Marketing without its image
        Backend.db.getAsJsonArray("categorias_foros").get(1).getAsJsonObject().addProperty("color_normal", "");
        // Index 2 is Marketing, by the order shown. Its image becomes empty, while its colour
        // stays.
        Backend.db.getAsJsonArray("categorias_foros").get(2).getAsJsonObject().addProperty("img_categoria", "");
        MainBackActivity a = drawer(loginAs(EMPRENDEDOR, "emprende123"), R.id.ml_foro);
        waitShows(a, "General", "Finanzas", "Marketing");
        RecyclerView rv = rv(a, R.id.rv);
        // Position 0 is General, which has both an image and a tint, so its holder carries both
        // before it is rebound.
        RecyclerView.ViewHolder general = rv.findViewHolderForAdapterPosition(0);
        ImageView img = general.itemView.findViewById(R.id.imgForoCat);
        waitFor("the image", () -> cargada(img));
        // General's holder bound to the others, as the grid does when it recycles it
        rv.getAdapter().onBindViewHolder(general, 1);
        // Finanzas has an empty colour, so General's blue filter must be cleared, not kept.
        assertNull(img.getColorFilter());
        rv.getAdapter().onBindViewHolder(general, 2);
        assertNull(img.getColorFilter());
        // With no image URL, the view shows the ph placeholder resource rather than General's
        // downloaded image.
        assertEquals(R.drawable.ph, shadowOf(img.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void temasDeUnaCategoriaYMasAlDesplazar() {
        // General is the category with seven topics, shown on two pages.
        MainBackActivity a = categoria(EMPRENDEDOR, "emprende123", "General");
        View header = a.findViewById(R.id.cl_titulo);
        assertEquals("General", text(header, R.id.txt_window));
        // The header shows the category's topic count: 7 here, although the first page holds 5.
        assertEquals("7", text(header, R.id.txtNroRespuestas));
        assertEquals(Color.parseColor("#1E88E5"), ((ColorDrawable) header.getBackground()).getColor());
        RecyclerView rv = rv(a, R.id.rv_foro_temas);
        // The first page holds five topics.
        assertEquals(5, rv.getAdapter().getItemCount());
        // Newest first: title, author, date and reply count of each row.
        assertEquals(Arrays.asList("Libros recomendados", "Marta Benítez", "2024-05-07", "Respuestas: ", "0"), texts(rv.getChildAt(0)));

        // Moves to the last loaded row and then past it, which is what asks for the next page.
        rv.scrollToPosition(4);
        rv.scrollBy(0, 2000);
        // 5 + 2 rows once the second page is appended.
        waitFor("the second page", () -> GlobalVariables.working.isEmpty() && rv.getAdapter().getItemCount() == 7);
        rv.scrollToPosition(6);
        // Lets the scroll finish before the visible texts are read.
        settle(300);
        assertTrue(shows(a, "Presentación de emprendimientos"));
        assertTrue(shows(a, "Horarios de las mentorías"));
    }

    @Test
    public void buscarTemas() {
        // Five older topics of the category hold the word too: six matches, two pages.
        for (int i = 1; i <= 5; i++) {
            // Copies the topic at index 5 of "foros", the "Fotos de productos" row. Ids 21 to 25
            // and April dates (04-01 to 04-05) make the copies older than it.
            JsonObject f = Backend.db.getAsJsonArray("foros").get(5).getAsJsonObject().deepCopy();
            f.addProperty("id", 20 + i);
            f.addProperty("titulo", "Fotos para el catálogo " + i);
            f.addProperty("fecha", "2024-04-0" + i + " 08:00:00");
            Backend.db.getAsJsonArray("foros").add(f);
        }
        MainBackActivity a = categoria(EMPRENDEDOR, "emprende123", "General");
        // Upper-case "FOTOS" still matches the titles written as "Fotos".
        buscar("FOTOS");
        MainBackActivity.btn_searchThis.performClick();
        RecyclerView rv = rv(a, R.id.rv_foro_temas);
        waitFor("the search result", () -> GlobalVariables.working.isEmpty() && rv.getAdapter().getItemCount() == 5);
        settle(200);
        // The newest match comes first.
        assertEquals("Fotos de productos", text(rv.getChildAt(0), R.id.txtTituloI));
        // The end of the list brings the search's next page, not the category's.
        rv.scrollToPosition(4);
        rv.scrollBy(0, 2000);
        waitFor("the next page", () -> GlobalVariables.working.isEmpty() && rv.getAdapter().getItemCount() > 5);
        rv.scrollBy(0, 2000);
        settle(300);
        // Six rows: the second page added the one remaining match, and the extra scroll loaded
        // nothing more.
        assertEquals(6, rv.getAdapter().getItemCount());
        // Copy 1 has the oldest date, 2024-04-01, so it is the last row.
        assertTrue(shows(a, "Fotos para el catálogo 1"));
        rv.scrollToPosition(0);
        settle(300);
        // The result is what a tap opens.
        tap(rv(a, R.id.rv_foro_temas), "Fotos de productos");
        // The detail shown is that of the tapped search result.
        waitShows(a, "Consejos para sacar fotos de productos con el celular.");
    }

    @Test
    public void crearTema() {
        MainBackActivity a = categoria(EMPRENDEDOR, "emprende123", "Finanzas");
        a.findViewById(R.id.btnAdd).performClick();
        // btEnviar exists only once the new-topic form has replaced the list.
        waitFor("the form", () -> a.findViewById(R.id.btEnviar) != null);
        // The form keeps the category's name in its header.
        assertEquals("Finanzas", text(a.findViewById(R.id.cl_titulo), R.id.txt_window));
        EditText titulo = a.findViewById(R.id.txtTituloI), detalle = a.findViewById(R.id.txtDetalleTitle);

        // An empty title is refused first, and then an empty detail. Each refusal is a toast.
        a.findViewById(R.id.btEnviar).performClick();
        assertEquals("Debe cargar un titulo", ShadowToast.getTextOfLatestToast());
        titulo.setText("Créditos para maquinaria");
        a.findViewById(R.id.btEnviar).performClick();
        assertEquals("Debe cargar un detalle", ShadowToast.getTextOfLatestToast());
        // Still nine topics (indices 0 to 8): neither refused form reached the server.
        assertEquals(9, Backend.db.getAsJsonArray("foros").size());

        detalle.setText("¿Qué bancos dan créditos a emprendedores?");
        a.findViewById(R.id.btEnviar).performClick();
        // Back on Finanzas' list, three rows are bound once the new topic is among them.
        waitFor("the list again", () -> rv(a, R.id.rv_foro_temas) != null && rv(a, R.id.rv_foro_temas).getChildCount() == 3);
        waitShows(a, "Datos enviados con exito");
        assertEquals("Créditos para maquinaria", text(rv(a, R.id.rv_foro_temas).getChildAt(0), R.id.txtTituloI));
        // Index 9 is the row the form just appended.
        JsonObject nuevo = Backend.db.getAsJsonArray("foros").get(9).getAsJsonObject();
        assertEquals(2, nuevo.get("user_id").getAsInt());
        // Finanzas is category 2, the one the form was opened from.
        assertEquals(2, nuevo.get("categoria_id").getAsInt());
        assertEquals("¿Qué bancos dan créditos a emprendedores?", nuevo.get("texto").getAsString());
    }

    @Test
    public void abrirTemaYLeerRespuestas() {
        MainBackActivity a = tema(LUCIA, "emprende456", "Finanzas", "Cómo calcular el precio de venta");
        RecyclerView rv = rv(a, R.id.rv_foro_detalle);
        // The topic header plus its single reply.
        assertEquals(2, rv.getAdapter().getItemCount());
        View cab = rv.getChildAt(0), det = rv.getChildAt(1);
        waitFor("the avatars", () -> cargada(cab.findViewById(R.id.imgUserCab)) && cargada(det.findViewById(R.id.imgUser)));
        // Header texts in order: title, author, date, body, up count 2, down count 0.
        assertEquals(Arrays.asList("Cómo calcular el precio de venta", "Diego Acosta", "2024-05-05 10:00:00",
                "¿Qué margen usan sobre el costo?", "2", "0"), texts(cab).subList(0, 6));
        assertEquals("1", text(cab, R.id.txtNroRespuestas));
        // The header keeps its detalle view hidden.
        assertEquals(View.GONE, cab.findViewById(R.id.detalle).getVisibility());
        assertEquals(Arrays.asList("Marta Benítez", "2024-05-05 11:00:00", "Primero sumen todos los costos fijos y variables por unidad.", "3", "0"),
                texts(det).subList(0, 5));

        // The author's name opens the author's profile.
        det.findViewById(R.id.cl_user).performClick();
        // Marta Benítez is user 1, which is passed to the profile screen as user_id.
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("user_id", 0));
    }

    @Test
    public void responder() {
        MainBackActivity a = tema(LUCIA, "emprende456", "Finanzas", "Cómo calcular el precio de venta");
        a.findViewById(R.id.bt_add).performClick();
        waitFor("the form", () -> a.findViewById(R.id.txtRespuesta) != null);
        // The reply form repeats the topic's title and author.
        assertEquals("Cómo calcular el precio de venta", text(a.getWindow().getDecorView(), R.id.txtTitle));
        assertEquals("Diego Acosta", text(a.getWindow().getDecorView(), R.id.txtUserTitle));

        a.findViewById(R.id.btEnviar).performClick();
        // An empty reply shows a message instead of being sent, and the reply count in
        // foros_detalles stays at 3.
        waitShows(a, "Debe escribir una respuesta");
        assertEquals(3, Backend.db.getAsJsonArray("foros_detalles").size());

        ((EditText) a.findViewById(R.id.txtRespuesta)).setText("Yo uso un margen del 30%.");
        a.findViewById(R.id.btEnviar).performClick();
        // The reply list is rebuilt, so the wait also needs an adapter that has reached three
        // items.
        waitFor("the replies again", () -> rv(a, R.id.rv_foro_detalle) != null && rv(a, R.id.rv_foro_detalle).getAdapter() != null
                && rv(a, R.id.rv_foro_detalle).getAdapter().getItemCount() == 3);
        // Brings the new third row into view so that its texts are bound before they are checked.
        rv(a, R.id.rv_foro_detalle).scrollToPosition(2);
        waitShows(a, "Datos enviados con exito", "Yo uso un margen del 30%.", "Lucía Giménez");
        JsonObject nueva = Backend.db.getAsJsonArray("foros_detalles").get(3).getAsJsonObject();
        // Topic 8 is "Cómo calcular el precio de venta", and user 3 is Lucía.
        assertEquals(8, nueva.get("foro_id").getAsInt());
        assertEquals(3, nueva.get("user_id").getAsInt());
    }

    @Test
    public void votarTemaYRespuestaUnaVez() {
        MainBackActivity a = tema(LUCIA, "emprende456", "Finanzas", "Cómo calcular el precio de venta");
        RecyclerView rv = rv(a, R.id.rv_foro_detalle);
        View cab = rv.getChildAt(0), det = rv.getChildAt(1);
        // An up vote on the topic takes its count from 2 to 3.
        cab.findViewById(R.id.imgVPos).performClick();
        waitFor("the vote", () -> GlobalVariables.working.isEmpty() && text(cab, R.id.txtVPos).equals("3"));
        // Index 7 of "foros" is topic 8, whose stored v_positivo rose as well.
        assertEquals(3, Backend.db.getAsJsonArray("foros").get(7).getAsJsonObject().get("v_positivo").getAsInt());
        // After an up vote, the down arrow is greyed.
        assertEquals(gris(a), ((ImageView) cab.findViewById(R.id.imgVNega)).getColorFilter());
        // No second vote on the topic, either way.
        cab.findViewById(R.id.imgVPos).performClick();
        cab.findViewById(R.id.imgVNega).performClick();
        // Lets any request the two extra clicks might have started run out before the counts are
        // read.
        settle(500);
        assertEquals("3", text(cab, R.id.txtVPos));
        assertEquals("0", text(cab, R.id.txtVNega));
        assertEquals(1, votos("foro", 8));

        // A down vote on reply 3, the topic's only reply.
        det.findViewById(R.id.imgVNegaDet).performClick();
        waitFor("the reply vote", () -> GlobalVariables.working.isEmpty() && text(det, R.id.txtVNegaDet).equals("1"));
        assertEquals(1, votos("foro_detalle", 3));
        // The reply's up count of 3 is untouched by the down vote.
        assertEquals("3", text(det, R.id.txtVPosDet));
        // Scrolled away and back: bound again, the reply shows its vote
        rv.getAdapter().onBindViewHolder(rv.findViewHolderForAdapterPosition(1), 1);
        assertEquals(gris(a), ((ImageView) det.findViewById(R.id.imgVPosDet)).getColorFilter());
    }

    @Test
    public void unaRespuestaReusadaVotaLaSuya() {
        // A second reply to the topic; Lucía voted the first one up
        JsonObject r = Backend.db.getAsJsonArray("foros_detalles").get(2).getAsJsonObject().deepCopy();
        r.addProperty("id", 4);
        r.addProperty("fecha", "2024-05-05 12:00:00");
        Backend.db.getAsJsonArray("foros_detalles").add(r);
        // Lucía (user 3) has already voted reply 3 up, before the screen loads.
        votoPrevio(3, "foro_detalle", 3, "P");
        MainBackActivity a = tema(LUCIA, "emprende456", "Finanzas", "Cómo calcular el precio de venta");
        RecyclerView rv = rv(a, R.id.rv_foro_detalle);
        // Scrolls so that position 2 has a bound holder to take.
        rv.scrollToPosition(2);
        settle(100);
        RecyclerView.ViewHolder libre = rv.findViewHolderForAdapterPosition(2);
        // The unvoted row's holder bound to the voted one, as the list does when it recycles it
        rv.getAdapter().onBindViewHolder(libre, 1);
        // The click must act for reply 3, already voted, and not for reply 4.
        libre.itemView.findViewById(R.id.imgVPosDet).performClick();
        waitFor("no pending vote", () -> GlobalVariables.working.isEmpty());
        assertEquals(0, votos("foro_detalle", 4));
        // Reply 3's up count stays at 3.
        assertEquals("3", text(libre.itemView, R.id.txtVPosDet));
    }

    @Test
    public void votoPositivoRechazadoNoBloqueaLaPantalla() {
        MainBackActivity a = tema(LUCIA, "emprende456", "Finanzas", "Cómo calcular el precio de venta");
        // Meanwhile the same user voted the topic from another device.
        votoPrevio(3, "foro", 8, "N");
        View cab = rv(a, R.id.rv_foro_detalle).getChildAt(0), det = rv(a, R.id.rv_foro_detalle).getChildAt(1);
        cab.findViewById(R.id.imgVPos).performClick();
        waitFor("the refused vote's reply", () -> GlobalVariables.working.isEmpty());
        // The refused vote leaves the count at 2.
        assertEquals("2", text(cab, R.id.txtVPos));

        det.findViewById(R.id.imgVPosDet).performClick();
        // A later vote on the reply still goes through (3 to 4), so the refusal left nothing
        // pending.
        waitFor("the reply vote", () -> GlobalVariables.working.isEmpty() && text(det, R.id.txtVPosDet).equals("4"));
    }

    @Test
    public void invitadoNiCreaNiRespondeNiVota() {
        // The guest account's password.
        MainActivity main = loginAs("invitado@mentorias.example", "invitado123");
        MainBackActivity a = drawer(main, R.id.ml_foro);
        waitShows(a, "Finanzas");
        tap(rv(a, R.id.rv), "Finanzas");
        waitShows(a, "Cómo calcular el precio de venta");
        // Guests get no button to create a topic.
        assertEquals(View.GONE, a.findViewById(R.id.btnAdd).getVisibility());
        tap(rv(a, R.id.rv_foro_temas), "Cómo calcular el precio de venta");
        waitFor("the replies", () -> GlobalVariables.working.isEmpty() && rv(a, R.id.rv_foro_detalle) != null && rv(a, R.id.rv_foro_detalle).getChildCount() == 2);
        // Guests get no button to reply.
        assertEquals(View.GONE, a.findViewById(R.id.bt_add).getVisibility());
        View cab = rv(a, R.id.rv_foro_detalle).getChildAt(0);
        cab.findViewById(R.id.imgVPos).performClick();
        settle(500);
        assertEquals("2", text(cab, R.id.txtVPos));
        // No vote row was stored for the guest's click.
        assertEquals(0, votos("foro", 8));

        // The same main activity opens the FAQ from the drawer.
        MainBackActivity f = drawer(main, R.id.ml_preguntas);
        waitFor("the FAQ", () -> GlobalVariables.working.isEmpty() && rv(f, R.id.rv_preguntas).getChildCount() > 0);
        tap(rv(f, R.id.rv_preguntas), "¿Cómo solicito un mentor?");
        waitFor("the entry", () -> f.findViewById(R.id.imgVotoPos) != null);
        f.findViewById(R.id.imgVotoPos).performClick();
        settle(500);
        // The question's up count stays at 5, with no vote row stored.
        assertEquals("5", text(f.getWindow().getDecorView(), R.id.txtVPos));
        assertEquals(0, votos("pregunta", 1));
    }

    @Test
    public void listaDePreguntas() {
        MainBackActivity a = faq(LUCIA, "emprende456");
        // Questions appear in this order.
        assertEquals(Arrays.asList("¿Cómo solicito un mentor?", "¿Cuánto dura la mentoría?", "¿Tiene costo el programa?", "¿Qué son las proformas?"),
                texts(rv(a, R.id.rv_preguntas)));
    }

    @Test
    public void buscarPreguntas() {
        MainBackActivity a = faq(LUCIA, "emprende456");
        buscar("gratuito");
        // ENTER in the static search field starts the search.
        MainBackActivity.txt_searchThis.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // "gratuito" occurs only in this question's answer, not in its title, so the search also
        // covers answer text.
        waitFor("the search result", () -> GlobalVariables.working.isEmpty() && rv(a, R.id.rv_preguntas).getAdapter().getItemCount() == 1);
        settle(200);
        assertEquals(Arrays.asList("¿Tiene costo el programa?"), texts(rv(a, R.id.rv_preguntas)));
        tap(rv(a, R.id.rv_preguntas), "¿Tiene costo el programa?");
        waitShows(a, "No, el programa es gratuito para los emprendedores.");
    }

    @Test
    public void abrirPreguntaYaVotada() {
        MainBackActivity a = faq(EMPRENDEDOR, "emprende123");
        tap(rv(a, R.id.rv_preguntas), "¿Cuánto dura la mentoría?");
        waitShows(a, "La mentoría dura seis meses con reuniones quincenales.");
        View v = a.getWindow().getDecorView();
        assertEquals("¿Cuánto dura la mentoría?", text(v, R.id.txt_pregunta));
        // The question has 2 up votes and 1 down vote.
        assertEquals("2", text(v, R.id.txtVPos));
        assertEquals("1", text(v, R.id.txtVNega));
        // Voted "N" before: the up arrow is greyed and takes no vote.
        ImageView pos = a.findViewById(R.id.imgVotoPos);
        assertEquals(gris(a), pos.getColorFilter());
        // The arrow has no click listener at all, so nothing can send a vote from it.
        assertFalse(pos.hasOnClickListeners());
    }

    @Test
    public void votarPregunta() {
        MainBackActivity a = faq(LUCIA, "emprende456");
        tap(rv(a, R.id.rv_preguntas), "¿Cómo solicito un mentor?");
        waitShows(a, "Registrate como emprendedor y el equipo te asignará un mentor.");
        View v = a.getWindow().getDecorView();
        // Before voting, neither arrow is greyed.
        assertNull(((ImageView) a.findViewById(R.id.imgVotoNega)).getColorFilter());
        a.findViewById(R.id.imgVotoPos).performClick();
        // The up count goes from 5 to 6.
        waitFor("the vote", () -> GlobalVariables.working.isEmpty() && text(v, R.id.txtVPos).equals("6"));
        assertEquals(gris(a), ((ImageView) a.findViewById(R.id.imgVotoNega)).getColorFilter());
        // Index 0 of "preguntas" is question 1.
        assertEquals(6, Backend.db.getAsJsonArray("preguntas").get(0).getAsJsonObject().get("v_positivo").getAsInt());
        a.findViewById(R.id.imgVotoPos).performClick();
        a.findViewById(R.id.imgVotoNega).performClick();
        // Lets any request from the two repeated clicks finish before the counts are checked.
        settle(500);
        assertEquals("6", text(v, R.id.txtVPos));
        assertEquals("0", text(v, R.id.txtVNega));
        // Only the first vote was stored.
        assertEquals(1, votos("pregunta", 1));
    }
}
