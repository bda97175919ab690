/*
 * Robolectric tests of the home screen, the drawer, the unread-message dot, About, and the news
 * screens. Each test logs in through home(), which waits until the portada list has an adapter and
 * no work is pending. It then taps rows, buttons or menu items and follows the started intent into
 * a MainBackActivity, whose shown fragment is checked with current(). Assertions read the visible
 * texts, the started intents and the Backend.db JSON tables. Some tests change Backend.db, for
 * example version_code, an image, or removing "noticias", to reach a case, and every wait also
 * needs GlobalVariables.working to be empty.
 */
package com.velbedex.panialex.mentorias;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page, the drawer, the new-message dot, About, and the news (category
 * list, paging, search, article, vote, video and PDF), run as a user runs them.
 */
public class HomeNewsJobsTest extends AppHarness {

    /**
     * The three accounts used: a mentor, an entrepreneur and a guest.
     */
    static final String MENTOR = "mentor@mentorias.example", EMPRENDEDOR = "emprendedor@mentorias.example",
            INVITADO = "invitado@mentorias.example";

    static String clave(String email) {
        // Any email other than the first two falls through to the guest's password.
        return email.equals(MENTOR) ? "mentor123" : email.equals(EMPRENDEDOR) ? "emprende123" : "invitado123";
    }

    /** Logs in and waits for the portada list. */
    static MainActivity home(String email) {
        MainActivity main = loginAs(email, clave(email));
        // An adapter on rv_news and no pending work mean the portada has been loaded and bound.
        waitFor("the portada", () -> list(main).getAdapter() != null && GlobalVariables.working.isEmpty());
        return main;
    }

    /**
     * rv_news is the news list id on both the home screen and the category screen, so the same
     * helper serves both.
     */
    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.rv_news);
    }

    /** Scrolls the row into view, as a user would, and returns it. */
    /** The visible texts of every row, scrolling through the list. */
    static List<List<String>> rows(RecyclerView rv) {
        // Goes by the adapter's item count rather than the attached children, so rows past the
        // screen's end are included as row(rv, i) yields them.
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(texts(row(rv, i)));
        return out;
    }

    /**
     * Returns the first row whose texts include one equal to text, and raises an AssertionError
     * when there is none.
     */
    static View rowWith(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            if (texts(row(rv, i)).contains(text)) return row(rv, i);
        throw new AssertionError("No row shows " + text);
    }

    /** Taps the home row showing the text and follows to the screen it opens, loaded. */
    static MainBackActivity tapRow(MainActivity main, String text) {
        // The click starts a new activity from main, which open then follows.
        rowWith(list(main), text).performClick();
        return open(main);
    }

    /** Follows to the MainBackActivity asked for and lets its screen load. */
    static MainBackActivity open(Activity from) {
        MainBackActivity back = follow(from, MainBackActivity.class);
        // The wait needs only the pending work to drain, because different screens show different
        // views once loaded.
        waitFor("the screen to load", () -> GlobalVariables.working.isEmpty());
        return back;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static JsonObject noticia(int id) {
        // A linear scan that returns the live object from Backend.db, so editing it changes what
        // the server serves. It returns null for an unknown id.
        for (com.google.gson.JsonElement n : Backend.db.getAsJsonArray("noticias"))
            if (n.getAsJsonObject().get("id").getAsInt() == id) return n.getAsJsonObject();
        return null;
    }

    static boolean loaded(ImageView img) {
        // A placeholder or error resource is another drawable class, so this is true only after
        // the downloaded image is bound.
        return img.getDrawable() != null && img.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    @Test
    public void homeShowsThePortadaByCategoryAndItsButtons() {
        // A version_code of 2 in the first empresa makes the server's version newer than the
        // app's, and About later shows "App var: 1".
        Backend.db.getAsJsonArray("empresas").get(0).getAsJsonObject().addProperty("version_code", 2);
        MainActivity main = home(MENTOR);

        // Category title rows carry a single text, and the news rows under each title follow it.
        List<List<String>> rows = rows(list(main));
        assertEquals(Arrays.asList("Novedades"), rows.get(0));
        assertEquals("Nueva cohorte de mentorías", rows.get(1).get(0));
        assertEquals("Feria de emprendedores en Luque", rows.get(2).get(0));
        assertEquals(Arrays.asList("Convocatorias"), rows.get(4));
        assertEquals("Convocatoria a capital semilla", rows.get(5).get(0));
        assertEquals(Arrays.asList("Capacitación"), rows.get(8));
        // Eleven rows: three category titles and eight news rows under them.
        assertEquals(11, rows.size());
        ImageView img = row(list(main), 1).findViewById(R.id.img_preview);
        waitFor("the news image", () -> loaded(img));

        assertEquals(View.VISIBLE, main.findViewById(R.id.alertaOldVersion).getVisibility());
        assertTrue(shows(main, "Hay una nueva versión de la aplicación"));

        main.findViewById(R.id.mForo).performClick();
        // peekNextStartedActivity leaves the intent in place, so open() can still follow it.
        assertEquals("ForoCategoriasFragment", shadowOf(main).peekNextStartedActivity().getStringExtra("to"));
        assertTrue(current(open(main)) instanceof ForoCategoriasFragment);
        main.findViewById(R.id.mProformas).performClick();
        assertEquals("ProformasGruposFragment", shadowOf(main).peekNextStartedActivity().getStringExtra("to"));
        assertTrue(current(open(main)) instanceof ProformasGruposFragment);
    }

    // For a guest
    @Test
    public void guestHasNoProformasMessagesPromocionarNorUsuarios() {
        // The guest's home screen hides proformas, messages and the version alert.
        MainActivity main = home(INVITADO);
        assertEquals(View.GONE, main.findViewById(R.id.mProformas).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cl_msg).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.alertaOldVersion).getVisibility());
        NavigationView nav = main.findViewById(R.id.navview);
        // Menu items that a guest must not see.
        for (int id : new int[]{R.id.ml_proformas, R.id.ml_mensajes, R.id.ml_promocionarEmprendimiento, R.id.ml_usuarios})
            assertFalse(nav.getMenu().findItem(id).isVisible());
        // Menu items that stay visible for a guest.
        for (int id : new int[]{R.id.ml_foro, R.id.ml_contactanos, R.id.ml_perfil, R.id.ml_preguntas, R.id.ml_acercaDe, R.id.ml_logout})
            assertTrue(nav.getMenu().findItem(id).isVisible());
        openDrawer(main);
        // Header texts: short name, email, role.
        assertEquals(Arrays.asList("Ana O.", INVITADO, "Invitado"), texts(nav.getHeaderView(0)));
    }

    /** Taps the toolbar's menu icon. The drawer slides open in draw(), which Robolectric never runs: the slide is ended at once. */
    static void openDrawer(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // Clicks each ImageButton child of the toolbar, which is where its navigation icon sits.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle(100);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerShowsTheUserAndOpensEachScreen() {
        MainActivity main = home(MENTOR);
        openDrawer(main);
        NavigationView nav = main.findViewById(R.id.navview);
        // The mentor's header shows the short name, the email and the role.
        assertEquals(Arrays.asList("Marta B.", MENTOR, "Mentor"), texts(nav.getHeaderView(0)));
        ImageView avatar = main.findViewById(R.id.imgMenuUser);
        waitFor("the user's photo", () -> loaded(avatar));
        avatar.performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals("UserProfileFragment", profile.getStringExtra("to"));
        // The mentor is user 1, passed to the profile as user_id.
        assertEquals(1, profile.getIntExtra("user_id", 0));

        // Each entry gives a menu id, the "to" extra its intent must carry and the fragment class
        // that screen must show. Contactanos and Promocionar share MensajeNewFragment and differ
        // only by "to".
        Object[][] items = {
                {R.id.ml_proformas, "ProformasGruposFragment", ProformasGruposFragment.class},
                {R.id.ml_foro, "ForoCategoriasFragment", ForoCategoriasFragment.class},
                {R.id.ml_mensajes, "MensajesFragment", MensajesFragment.class},
                {R.id.ml_contactanos, "Contactanos", MensajeNewFragment.class},
                {R.id.ml_promocionarEmprendimiento, "Promocionar", MensajeNewFragment.class},
                {R.id.ml_perfil, "UserProfileFragment", UserProfileFragment.class},
                {R.id.ml_usuarios, "Usuarios", UsuariosFragment.class},
                {R.id.ml_preguntas, "PreguntasFragment", PreguntasFragment.class},
                {R.id.ml_acercaDe, "AcercaDe", AcercaDeFragment.class}};
        for (Object[] item : items) {
            ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction((Integer) item[0], 0);
            // getNextStartedActivity consumes the intent, so each pass reads only its own item's
            // intent.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(item[1], next.getStringExtra("to"));
            // The screen is built straight from the intent, so every item gets a fresh
            // MainBackActivity.
            ActivityController<MainBackActivity> back = Robolectric.buildActivity(MainBackActivity.class, next).setup();
            waitFor("the " + item[1] + " screen", () -> GlobalVariables.working.isEmpty());
            // Exact class equality: a subclass of the expected fragment would fail.
            assertEquals(item[2], current(back.get()).getClass());
            // Back to the drawer: the screen stops, as when the user leaves it.
            back.pause().stop().destroy();
        }
    }

    @Test
    public void newMessageDotShowsForUnreadMessages() {
        MainActivity main = home(EMPRENDEDOR);
        // The dot is set after a later check rather than by the time home loads, so the test waits
        // for it.
        waitFor("the new-message dot", () -> main.findViewById(R.id.imgEstadoMsg).getVisibility() == View.VISIBLE);
    }

    // All read
    @Test
    public void noDotWithoutUnreadMessages() {
        MainActivity main = home(MENTOR);
        // Gives that later check time to run before asserting that the dot stays hidden.
        settle(500);
        assertEquals(View.GONE, main.findViewById(R.id.imgEstadoMsg).getVisibility());
    }

    @Test
    public void aboutShowsTheEmpresaTextAndVersions() {
        MainActivity main = home(MENTOR);
        openDrawer(main);
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(R.id.ml_acercaDe, 0);
        assertEquals("AcercaDe", shadowOf(main).peekNextStartedActivity().getStringExtra("to"));
        MainBackActivity back = open(main);
        String about = text(back, R.id.txtAcercaDe);
        // The whole text is passed as the assertion message, so a failure shows what About held.
        assertTrue(about, about.startsWith("Programa de mentorías para emprendedores de la región Central."));
        // The two version lines are separated by a single newline.
        assertTrue(about, about.contains("App var: 1\npersisten: 1"));
        assertEquals("Acerca de", text(back, R.id.txt_window));
    }

    /** From home, the title row of Novedades: its first page. */
    static MainBackActivity novedades() {
        // Only the mentor is used to reach Novedades.
        MainActivity main = home(MENTOR);
        MainBackActivity back = tapRow(main, "Novedades");
        assertTrue(current(back) instanceof NoticiasFragment);
        return back;
    }

    /**
     * The first text of each row is taken as its title.
     */
    static List<String> titles(MainBackActivity back) {
        List<String> out = new ArrayList<>();
        for (List<String> r : rows(list(back))) out.add(r.get(0));
        return out;
    }

    @Test
    public void categoryListsItsNewsAndLoadsTheNextPageAtTheEnd() {
        MainBackActivity back = novedades();
        assertEquals("Novedades", text(back, R.id.txt_des_cat));
        assertEquals("2", text(back, R.id.txt_pag));
        // The first page holds five news items, newest first.
        assertEquals(Arrays.asList("Nueva cohorte de mentorías", "Feria de emprendedores en Luque", "Mentores voluntarios reconocidos",
                "Acuerdo con cooperativas", "Nuevo espacio de coworking"), titles(back));
        ImageView img = row(list(back), 0).findViewById(R.id.img_preview);
        waitFor("the news image", () -> loaded(img));

        // A scroll far past the end of the list asks for the next page.
        list(back).scrollBy(0, 10000);
        // 5 + 2 rows once the second page arrives.
        waitFor("the next page", () -> list(back).getAdapter().getItemCount() > 5 && GlobalVariables.working.isEmpty());
        assertEquals(Arrays.asList("Nueva cohorte de mentorías", "Feria de emprendedores en Luque", "Mentores voluntarios reconocidos",
                "Acuerdo con cooperativas", "Nuevo espacio de coworking", "Historias de éxito", "Cambio de horario de atención"), titles(back));
        // The last page is shown: scrolling on asks for nothing more.
        list(back).scrollBy(0, 10000);
        settle(500);
        // Still 7, since no page was added after the last one.
        assertEquals(7, list(back).getAdapter().getItemCount());
    }

    // A news without image shows the layout's preview, not the one its holder showed before
    @Test
    public void aNewsWithoutImageShowsTheDefaultPreviewInARecycledRow() {
        // Noticia 2 is "Feria de emprendedores en Luque", now without an image.
        noticia(2).addProperty("imagen", "");
        MainActivity main = home(MENTOR);
        MainBackActivity back = tapRow(main, "Novedades");
        // "Nueva cohorte", with image, is row 1 of home and row 0 of the category; "Feria" follows it
        RecyclerView[] lists = {list(main), list(back)};
        for (int i = 0; i < 2; i++) {
            // With i = 0, home's position 1 (Nueva cohorte) is rebound to position 2 (Feria). With
            // i = 1, the category's position 0 is rebound to position 1.
            RecyclerView.ViewHolder h = lists[i].findViewHolderForAdapterPosition(1 - i);
            ImageView img = h.itemView.findViewById(R.id.img_preview);
            waitFor("the news image", () -> loaded(img));
            lists[i].getAdapter().onBindViewHolder(h, 2 - i);
            // The rebound row shows the layout's pc_noticias_small preview instead of the image
            // left in the holder.
            assertEquals(R.drawable.pc_noticias_small, shadowOf(img.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void searchInTheCategoryReplacesTheList() {
        // Three older news of the category hold the second word too: six matches, two pages.
        for (int i = 1; i <= 3; i++) {
            // Copies noticia 6 ("Historias de éxito") as ids 21 to 23, with March dates that put
            // the copies after every original.
            JsonObject n = noticia(6).deepCopy();
            n.addProperty("id", 20 + i);
            n.addProperty("titulo", "Emprendimientos del mes " + i);
            n.addProperty("fecha", "2024-03-0" + i + " 09:00:00");
            Backend.db.getAsJsonArray("noticias").add(n);
        }
        MainBackActivity back = novedades();
        back.findViewById(R.id.cl_search).performClick();
        assertEquals(View.VISIBLE, back.findViewById(R.id.inc_tb_search).getVisibility());
        EditText word = back.findViewById(R.id.txtSearch);
        // "cooperativas" matches only one news item of this category.
        word.setText("cooperativas");
        back.findViewById(R.id.btStarSearch).performClick();
        waitFor("the search result", () -> GlobalVariables.working.isEmpty() && list(back).getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Acuerdo con cooperativas"), titles(back));
        // Running the search hides the search bar again.
        assertEquals(View.GONE, back.findViewById(R.id.inc_tb_search).getVisibility());

        // ENTER in the field searches too; the other categories' news are not searched.
        back.findViewById(R.id.cl_search).performClick();
        word.setText("emprendimientos");
        // A search started from the keyboard's ENTER.
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The first page of the six matches holds five.
        waitFor("the search result", () -> GlobalVariables.working.isEmpty() && list(back).getAdapter().getItemCount() == 5);
        // The end of the list brings the search's next page, not the category's.
        list(back).scrollBy(0, 10000);
        waitFor("the next page", () -> GlobalVariables.working.isEmpty() && list(back).getAdapter().getItemCount() > 5);
        list(back).scrollBy(0, 10000);
        settle(500);
        // The three original matches come newest first, and then the copies from the 3rd back to
        // the 1st.
        assertEquals(Arrays.asList("Nueva cohorte de mentorías", "Feria de emprendedores en Luque", "Historias de éxito",
                "Emprendimientos del mes 3", "Emprendimientos del mes 2", "Emprendimientos del mes 1"), titles(back));
    }

    @Test
    public void newsItemOpensFromHomeAndFromTheCategoryList() {
        MainActivity main = home(MENTOR);
        MainBackActivity back = tapRow(main, "Feria de emprendedores en Luque");
        assertTrue(current(back) instanceof NoticiaFragment);
        assertEquals("Feria de emprendedores en Luque", text(back, R.id.txt_titulo));
        assertTrue(text(back, R.id.txt_detalle).startsWith("Los emprendimientos del programa"));
        // The date is shown as stored, including the time.
        assertEquals("2024-05-08 09:00:00", text(back, R.id.txtfecha));
        assertEquals("2", text(back, R.id.txtVPos));
        assertEquals("1", text(back, R.id.txtVNega));
        // With no video or PDF, both sections stay hidden.
        assertEquals(View.GONE, back.findViewById(R.id.cl_youtuve).getVisibility());
        assertEquals(View.GONE, back.findViewById(R.id.clPdf).getVisibility());
        waitFor("the news image", () -> loaded(back.findViewById(R.id.img_preview)));

        MainBackActivity category = tapRow(main, "Convocatorias");
        rowWith(list(category), "Se buscan mentores en finanzas").performClick();
        // Tapping inside the category list swaps in NoticiaFragment on the same activity, with no
        // new activity started.
        waitFor("the news item", () -> current(category) instanceof NoticiaFragment && GlobalVariables.working.isEmpty());
        assertEquals("Se buscan mentores en finanzas", text(category, R.id.txt_titulo));
        // The item is pushed on the back stack, so Back returns to the category list.
        assertEquals(1, category.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void voteCountsOnceAndGreysTheOtherChoice() {
        MainBackActivity back = tapRow(home(MENTOR), "Feria de emprendedores en Luque");
        ImageView pos = back.findViewById(R.id.imgVotoPos), nega = back.findViewById(R.id.imgVotoNega);
        pos.performClick();
        waitFor("the vote", () -> GlobalVariables.working.isEmpty() && text(back, R.id.txtVPos).equals("3"));
        // After an up vote, the down arrow gets a colour filter.
        assertNotNull(nega.getColorFilter());
        assertEquals(3, noticia(2).get("v_positivo").getAsInt());
        // No second vote, either way.
        pos.performClick();
        nega.performClick();
        settle(500);
        assertEquals("3", text(back, R.id.txtVPos));
        assertEquals("1", text(back, R.id.txtVNega));
        assertEquals(3, noticia(2).get("v_positivo").getAsInt());
        // The stored counts stay at 3 and 1.
        assertEquals(1, noticia(2).get("v_negativo").getAsInt());
    }

    @Test
    public void guestCannotVote() {
        MainBackActivity back = tapRow(home(INVITADO), "Feria de emprendedores en Luque");
        back.findViewById(R.id.imgVotoPos).performClick();
        settle(500);
        assertEquals("2", text(back, R.id.txtVPos));
        // The guest's click changed neither the screen nor the stored count.
        assertEquals(2, noticia(2).get("v_positivo").getAsInt());
    }

    @Test
    public void votedItemShowsItsChoiceAndTakesNoVote() {
        // EMPRENDEDOR has already voted this item up, as the filters below show.
        MainBackActivity voted = tapRow(home(EMPRENDEDOR), "Nueva cohorte de mentorías");
        ImageView pos = voted.findViewById(R.id.imgVotoPos), nega = voted.findViewById(R.id.imgVotoNega);
        assertNull(pos.getColorFilter());
        assertNotNull(nega.getColorFilter());
        nega.performClick();
        settle(500);
        assertEquals("0", text(voted, R.id.txtVNega));
        // The click left the stored down count at 0.
        assertEquals(0, noticia(1).get("v_negativo").getAsInt());
    }

    @Test
    public void videoThumbnailStartsThePlayer() {
        MainBackActivity back = tapRow(home(MENTOR), "Taller de costos en video");
        assertEquals(View.VISIBLE, back.findViewById(R.id.cl_youtuve).getVisibility());
        // Lets the thumbnail section settle before it is clicked.
        settle(100);
        back.findViewById(R.id.youtube_thum).performClick();
        Intent play = shadowOf(back).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The intent's data carries the news item's video id.
        assertTrue(play.getDataString(), play.getDataString().contains("Mnt0r1a5Vid"));
        back.findViewById(R.id.btn_youtube_play).performClick();
        // The play button opens the same URL as the thumbnail.
        assertEquals(play.getDataString(), shadowOf(back).getNextStartedActivity().getDataString());
    }

    @Test
    public void pdfDownloadsAndOpensWithPermission() throws Exception {
        MainBackActivity back = tapRow(home(MENTOR), "Convocatoria a capital semilla");
        assertEquals(View.VISIBLE, back.findViewById(R.id.clPdf).getVisibility());
        // The file name is cut to its first 20 characters, and "..." is added.
        assertEquals("bases_convocatoria.p...", text(back, R.id.txtNoticiaPdf));

        // Asked for the permission and refused: nothing is downloaded.
        back.findViewById(R.id.clPdf).performClick();
        settle(300);
        assertTrue(shows(back, "No tiene permiso"));
        // The only intent started is the permission request, and the next call finds none.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(back).getNextStartedActivity().getAction());
        assertNull(shadowOf(back).getNextStartedActivity());

        // A device's shared storage: mounted, with the public folders under its root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The public folders resolve under the external storage root, so Downloads exists inside
        // the test's storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Both storage permissions are granted before the second click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        back.findViewById(R.id.clPdf).performClick();
        // The download runs in the background, so the test waits for the viewer intent.
        waitFor("the viewer", () -> shadowOf(back).peekNextStartedActivity() != null);
        Intent open = shadowOf(back).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The file is handed to the viewer through the app's FileProvider authority.
        assertEquals("com.velbedex.panialex.mentorias.helpers.GenericFileProvider", open.getData().getAuthority());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bases_convocatoria.pdf");
        // The saved file holds exactly the server's bytes.
        assertArrayEquals(Backend.files.get("/noticias/bases_convocatoria.pdf"), Files.readAllBytes(saved.toPath()));
        settle(300);
        assertTrue(shows(back, "Descarga completada"));
        // Nothing is left pending once the download completes.
        assertTrue(GlobalVariables.working.isEmpty());
    }

    // NoticiasViewModel and NoticiaViewModel on a server error
    @Test
    public void serverErrorOnNewsShowsAMessageAndFreesTheScreen() {
        MainActivity main = home(MENTOR);
        // The table is removed after home has loaded, so only the news screens hit the failure.
        Backend.db.remove("noticias");
        MainBackActivity category = tapRow(main, "Novedades");
        settle(300);
        assertTrue(shows(category, "Error del servidor"));

        MainBackActivity item = tapRow(main, "Feria de emprendedores en Luque");
        settle(300);
        // The item screen shows the HTTP status in its message.
        assertTrue(shows(item, "code=500"));
        assertTrue(GlobalVariables.working.isEmpty());
    }

    // After a first page that failed: the search shows its results and frees the screen.
    @Test
    public void searchAfterAFailedFirstPageShowsItsResults() {
        MainActivity main = home(MENTOR);
        // The removed array is kept so that it can be put back.
        com.google.gson.JsonElement noticias = Backend.db.remove("noticias");
        MainBackActivity category = tapRow(main, "Novedades");
        settle(300);
        assertTrue(shows(category, "Error del servidor"));
        // The news are restored before searching, so only the first page failed.
        Backend.db.add("noticias", noticias);
        category.findViewById(R.id.cl_search).performClick();
        ((EditText) category.findViewById(R.id.txtSearch)).setText("cooperativas");
        category.findViewById(R.id.btStarSearch).performClick();
        // The wait also needs an adapter, since the failed first page may not have set one.
        waitFor("the search result", () -> GlobalVariables.working.isEmpty() && list(category).getAdapter() != null);
        assertEquals(Arrays.asList("Acuerdo con cooperativas"), titles(category));
    }
}
