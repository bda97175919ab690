/*
 * Exercises the messaging screens end to end under Robolectric, from the conversation list to one
 * conversation's replies, attachments, meeting answers and polling. Each test logs in through
 * AppHarness and reaches the list through the home screen bubble or a started intent. It then
 * checks both the views and the Backend.db tables that the fake server reads and writes. Several
 * tests edit Backend.db directly, before the screen loads or while it polls, so where an edit sits
 * relative to loginAs, openList or openConversation decides what the app sees. The helpers at the
 * end wrap the user's gestures and read back rows, bubbles, chips and stored records.
 */
package com.velbedex.panialex.mentorias;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velbedex.panialex.mentorias.adapters.MensajesListAdapter;
import com.velbedex.panialex.mentorias.models.Mensaje;
import com.velbedex.panialex.mentorias.view.models.MensajeDetalleViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import droidninja.filepicker.FilePickerActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversations list, a conversation, replies, attachments, meeting requests, polling. */
public class MensajesJobsTest extends AppHarness {
    /**
     * Login and password of the entrepreneur account (user 2 in the stored rows), whose list holds
     * two conversations.
     */
    static final String E = "emprendedor@mentorias.example", E_CLAVE = "emprende123";
    /**
     * Login and password of the mentor account (user 1 in the stored rows), whose list holds three
     * conversations.
     */
    static final String M = "mentor@mentorias.example", M_CLAVE = "mentor123";

    @Test
    public void conversationsFromDrawerAndBubble_showOtherTitleAvatarAndReadState() {
        MainActivity main = loginAs(E, E_CLAVE);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so its menu is usable at once, with no need to wait.
        drawer.openDrawer(GravityCompat.START, false);
        // Firing the menu item only starts an activity; this test checks that intent and then
        // reaches the list through the bubble instead.
        main.navView.getMenu().performIdentifierAction(R.id.ml_mensajes, 0);
        // Takes the drawer's intent off the shadow's queue of started activities, so it is not
        // mistaken later for the one the bubble starts.
        Intent fromDrawer = shadowOf(main).getNextStartedActivity();
        assertEquals("MensajesFragment", fromDrawer.getStringExtra("to"));

        MainBackActivity back = openList(main);
        assertEquals(2, rows(back).getChildCount());
        // the other participant, the title, the loaded avatar and the unread (green, filled) bubble
        View row = rows(back).getChildAt(0);
        assertEquals("Marta Benítez", text(row, R.id.txtUserTitle));
        assertEquals("Agenda 20/05/2024 10:00", text(row, R.id.txtMensajeReu));
        assertEquals("Consulta sobre costos", text(rows(back).getChildAt(1), R.id.txtMensajeReu));
        // Picasso loads images off the main thread; the avatar counts as loaded only once its
        // drawable has become Picasso's own class.
        waitFor("the avatar", () -> ((ImageView) row.findViewById(R.id.imgUser)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // The filled bubble resource marks an unread conversation; the outline resource marks a
        // read one.
        assertEquals(R.drawable.ic_chat_bubble_black_24dp, bubble(row));
    }

    @Test
    public void withMensajeId_opensThatConversationAfterLoading() {
        loginAs(E, E_CLAVE);
        // what a tapped message notification starts (MiFirebaseMessagingService.mostrarNotificacion)
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainBackActivity.class)
                .putExtra("to", "MensajesFragment").putExtra("mensaje_id", 1);
        // Because of mensaje_id, the activity opens that conversation directly once loading
        // finishes, rather than showing the list.
        MainBackActivity back = launch(MainBackActivity.class, tap);
        waitFor("the conversation", () -> shows(back, "Hola Diego, la revisamos el jueves."));
        // MensajeFragment.mensaje_id is static, so this reads the id the fragment took from the
        // intent's extra.
        assertEquals(1, MensajeFragment.mensaje_id);
    }

    @Test
    public void serverErrorShowsItsMessage() {
        MainActivity main = loginAs(E, E_CLAVE);
        // a broken row: the server answers /mensajes with HTTP 500
        Backend.db.getAsJsonArray("mensajes").add("roto");
        MainBackActivity back = tapBubble(main);
        waitFor("the error", () -> shows(back, "Internal Server Error"));
        // After the failed load the list stays empty, with no rows left from an earlier state.
        assertEquals(0, rows(back).getChildCount());
    }

    @Test
    public void withMensajeIdAndServerError_showsTheError() {
        loginAs(E, E_CLAVE);
        Backend.db.getAsJsonArray("mensajes").add("roto");
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainBackActivity.class)
                .putExtra("to", "MensajesFragment").putExtra("mensaje_id", 1);
        MainBackActivity back = launch(MainBackActivity.class, tap);
        waitFor("the error", () -> shows(back, "Internal Server Error"));
        // An empty GlobalVariables.working shows that the busy state is cleared even when the load
        // fails.
        assertEquals("", GlobalVariables.working);
    }

    @Test
    public void searchFiltersLocallyByTitleTextOrOtherName() {
        // the mentor: 3 conversations, none unread, so no poll reloads over the result
        MainBackActivity back = openList(loginAs(M, M_CLAVE));
        assertEquals(3, rows(back).getChildCount());
        // The match ignores case: "COSTOS" finds the title "Consulta sobre costos".
        search(back, "COSTOS");
        waitFor("one row", () -> rows(back).getChildCount() == 1);
        assertEquals("Consulta sobre costos", text(rows(back).getChildAt(0), R.id.txtMensajeReu));
        // Here the match comes from a conversation's message text, not from its title.
        search(back, "primer mes");
        waitFor("the row by its text", () -> rows(back).getChildCount() == 1 && text(rows(back).getChildAt(0), R.id.txtMensajeReu).equals("Informe de avance"));
        search(back, "diego");
        waitFor("the two rows with Diego", () -> rows(back).getChildCount() == 2);
        // one's own name matches nothing: the message, and the full list again
        search(back, "marta");
        waitFor("no matches", () -> shows(back, "No se encontraron coincidencias"));
        // After the no-match message, the list goes back to all three rows rather than staying
        // empty.
        waitFor("the full list", () -> rows(back).getChildCount() == 3);
    }

    @Test
    public void searchAfterAFailedLoad_andLeavingWithTheSearchBarOpen() {
        MainActivity main = loginAs(M, M_CLAVE);
        MainBackActivity first = openList(main);
        // left with the search bar open: the next visit loads its list
        first.findViewById(R.id.cl_search).performClick();
        first.onBackPressed();
        MainBackActivity second = openList(main);
        // The second visit shows all three rows, so the bar left open earlier does not filter or
        // block the new load.
        assertEquals(3, rows(second).getChildCount());
        second.onBackPressed();

        // the next load fails; a search still shows the matches of the list loaded before
        Backend.db.getAsJsonArray("mensajes").add("roto");
        MainBackActivity back = tapBubble(main);
        waitFor("the error", () -> shows(back, "Internal Server Error"));
        // Removes the last element, the broken row added above, so that only the first load is the
        // one that failed.
        Backend.db.getAsJsonArray("mensajes").remove(Backend.db.getAsJsonArray("mensajes").size() - 1);
        search(back, "COSTOS");
        waitFor("one row", () -> rows(back).getChildCount() == 1);
        assertEquals("Consulta sobre costos", text(rows(back).getChildAt(0), R.id.txtMensajeReu));
    }

    @Test
    public void deleteRemovesTheConversationFromListAndServer() {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        // Row 1 on the entrepreneur's list is conversation 1, "Consulta sobre costos"; its more
        // button opens the popup menu.
        rows(back).getChildAt(1).findViewById(R.id.imgMsgMore).performClick();
        tapPopup("Eliminar");
        waitFor("Mensaje borrado", () -> shows(back, "Mensaje borrado"));
        waitFor("one row left", () -> rows(back).getChildCount() == 1);
        assertEquals("Agenda 20/05/2024 10:00", text(rows(back).getChildAt(0), R.id.txtMensajeReu));
        assertNull(row("mensajes", 1));
        // Deleting a conversation also removes every detail row whose mensaje_id points to it.
        assertTrue(Backend.db.getAsJsonArray("mensajes_detalle").asList().stream().noneMatch(d -> d.getAsJsonObject().get("mensaje_id").getAsInt() == 1));
    }

    @Test
    public void aRowThatMovedUpOpensAndDeletesItsOwnConversation() {
        MainBackActivity back = openList(loginAs(M, M_CLAVE));
        RecyclerView rv = rows(back);
        // Holds on to the view itself, so the later clicks reach the same view after it has moved.
        View informe = rv.getChildAt(2);
        assertEquals("Informe de avance", text(informe, R.id.txtMensajeReu));
        // The row above leaves the list: the rows below move up and are not bound again
        Mensaje[] m = MensajesListAdapter.mDataset;
        // mDataset is static and shared by the adapter. The new array drops index 1, so the view
        // bound at position 2 now stands for position 1.
        MensajesListAdapter.update(new Mensaje[]{m[0], m[2]});
        // notifyItemRemoved moves the lower rows up without binding them again, so their click
        // handlers must not depend on the position they were bound at.
        rv.getAdapter().notifyItemRemoved(1);
        settle(500);
        informe.findViewById(R.id.imgUser).performClick();
        // User 3 is the other participant of "Informe de avance", so the avatar tap still opens
        // the right profile after the move.
        assertEquals(3, shadowOf(back).getNextStartedActivity().getIntExtra("user_id", 0));
        informe.findViewById(R.id.imgMsgMore).performClick();
        tapPopup("Eliminar");
        waitFor("Mensaje borrado", () -> shows(back, "Mensaje borrado"));
        assertNull(row("mensajes", 3));
        // Only conversation 3 is deleted; conversation 1, which now sits below it in the list, is
        // kept.
        assertNotNull(row("mensajes", 1));
    }

    @Test
    public void openShowsMessagesAndEnablesInputOnlyWhileActive() {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        RecyclerView thread = openConversation(back, 1);
        List<String> shown = texts(thread);
        // "boceto_log..." is the attachment's chip: a file name longer than 10 characters is cut
        // to its first 10 characters and "...".
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("¿Podemos revisar la planilla de costos?", "Hola Diego, la revisamos el jueves.", "boceto_log...")));
        assertTrue(back.findViewById(R.id.txt_new_msg).isEnabled());
        assertEquals(View.GONE, back.findViewById(R.id.cl_disabled).getVisibility());
        waitFor("the other participant in the toolbar", () -> shows(back, "Marta B."));
        // reading it marks it read: back on the list its bubble is the grey outline
        back.findViewById(R.id.bt_back).performClick();
        // The back button returns to the list inside the same activity, so rv_mensajes is looked
        // up again until the list fragment is back.
        waitFor("the list again", () -> back.findViewById(R.id.rv_mensajes) != null && rows(back).getChildCount() == 2);
        // Row 1 is the conversation just read; its bubble has changed from filled to outline.
        waitFor("read state", () -> bubble(rows(back).getChildAt(1)) == R.drawable.ic_chat_bubble_outline_black_24dp);
    }

    @Test
    public void finishedMentoriaLocksTheInput() {
        // the mentor's conversation 3 with Lucía has ended
        MainBackActivity mentor = openList(loginAs(M, M_CLAVE));
        // Row 2 on the mentor's list is the conversation whose mentoria has ended.
        openConversation(mentor, 2);
        assertEquals("La mentoria ha finalizado", ((TextView) mentor.findViewById(R.id.txt_new_msg)).getText().toString());
        assertFalse(mentor.findViewById(R.id.txt_new_msg).isEnabled());
        assertFalse(mentor.findViewById(R.id.btnSend).isEnabled());
        assertEquals(View.VISIBLE, mentor.findViewById(R.id.cl_disabled).getVisibility());
    }

    @Test
    public void sendTextReply_checksEmptyAndShowsTheBubble() {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        RecyclerView thread = openConversation(back, 1);
        // Sends with an empty input, which must be rejected before any request is made.
        back.findViewById(R.id.btnSend).performClick();
        waitFor("the empty-text message", () -> shows(back, "Debe escribir un mensaje"));
        // The new row's id is taken as size + 1, which holds while the stored detail ids run from
        // 1 with no gaps.
        int before = Backend.db.getAsJsonArray("mensajes_detalle").size();
        send(back, "Perfecto, nos vemos el jueves");
        waitFor("the new bubble", () -> shown(thread).contains("Perfecto, nos vemos el jueves"));
        // The input is cleared after a successful send.
        assertEquals("", ((TextView) back.findViewById(R.id.txt_new_msg)).getText().toString());
        JsonObject saved = row("mensajes_detalle", before + 1);
        assertEquals("Perfecto, nos vemos el jueves", saved.get("texto").getAsString());
        // User 2 is the logged-in entrepreneur, the author of the reply.
        assertEquals(2, saved.get("user_id").getAsInt());
        assertEquals(1, saved.get("mensaje_id").getAsInt());
    }

    @Test
    public void attachPhoto_sendsThePickedImageAsFileAndShowsItsChip() throws Exception {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        RecyclerView thread = openConversation(back, 1);
        File foto = file("Pictures/Foto café.jpg", 2048);
        // MediaStoreProvider.path is the file path the test provider returns for the picked
        // content URI.
        MediaStoreProvider.path = foto.getAbsolutePath();
        Intent pick = pickFrom(back, "Imagen");
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // The pick result carries only a content URI; the app resolves it through the provider to
        // the file created above.
        shadowOf(back).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The name loses its space and accent, giving "Fotocafe.jpg", and is then cut to 10
        // characters plus "...".
        waitFor("the file chip", () -> shown(thread).contains("Fotocafe.j..."));
        assertEquals(2048, Backend.files.get(row("mensajes_detalle", 6).get("file_name").getAsString()).length);
        // Uploaded files are kept under /mensajes/<detail id>/<sanitized name>; 6 is the id of the
        // new detail row.
        assertEquals("/mensajes/6/Fotocafe.jpg", row("mensajes_detalle", 6).get("file_name").getAsString());
    }

    @Test
    public void attachDocument_throughThePickerScreen() throws Exception {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        RecyclerView thread = openConversation(back, 1);
        // The file must exist on storage before the picker opens, since the picker lists what it
        // finds there.
        file("Documents/plan.pdf", 3000);
        Intent pick = pickFrom(back, "Archivo");
        FilePickerActivity picker = launch(FilePickerActivity.class, pick);
        // Waits until the picker's list has its adapter and at least one entry.
        waitFor("the documents", () -> listOf(picker).getAdapter() != null && listOf(picker).getAdapter().getCount() > 0);
        ListView list = listOf(picker);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().endsWith("plan.pdf")) list.performItemClick(null, i, i);
        // A single choice makes the picker finish with a result.
        assertTrue(picker.isFinishing());
        // Hands the picker's own result code and intent back to the conversation screen, as the
        // system would.
        shadowOf(back).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor("the file chip", () -> shown(thread).contains("plan.pdf"));
        // The server stores all 3000 bytes under the new detail row's id, 6.
        assertEquals(3000, Backend.files.get("/mensajes/6/plan.pdf").length);
    }

    @Test
    public void attachmentChecks() throws Exception {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        RecyclerView thread = openConversation(back, 1);
        // The screen's attach button is tapped without storage permission granted; deniedStorage
        // then checks the prompt and the message.
        screen(back, R.id.bt_attach).performClick();
        deniedStorage(back);
        // a provider that gives no file path
        MediaStoreProvider.path = null;
        Intent pick = pickFrom(back, "Imagen");
        shadowOf(back).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        waitFor("unsupported source", () -> shows(back, "Fuente no aun soportada"));
        // another app's provider that answers with no row, or with no DATA column
        Robolectric.setupContentProvider(OtherAppProvider.class, "otra.app");
        // Neither URI yields a file path: one has no row at all, the other has a row without the
        // DATA column.
        for (String uri : new String[]{"content://otra.app/vacio", "content://otra.app/sin_dato"})
            shadowOf(back).receiveResult(pickFrom(back, "Imagen"), Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        // Counted after the provider cases, so the checks below cover only the cancelled pick and
        // the rejected documents.
        int before = Backend.db.getAsJsonArray("mensajes_detalle").size();
        // a cancelled pick sends nothing
        shadowOf(back).receiveResult(pickFrom(back, "Imagen"), Activity.RESULT_CANCELED, null);
        // Gives any upload time to start, so the assertion below would see its failure message.
        settle(1000);
        assertFalse(shows(back, "Upload fail"));
        // 11 × 1024 × 1024 = 11534336 bytes, above the 10 MB limit; the message shows the size as
        // 11.
        pickDoc(back, file("Download/grande.pdf", 11 * 1024 * 1024));
        waitFor("too big", () -> shows(back, "El archivo es muy grande(11). Maximo 10 Mb."));
        // A name with no dot has no extension to check, so the name itself is reported as the
        // problem.
        pickDoc(back, file("Download/sin_extension", 10));
        waitFor("no extension", () -> shows(back, "Hay un problema con el nombre del archivo."));
        // The file has an extension, but not one that messages accept.
        pickDoc(back, file("Download/programa.exe", 10));
        waitFor("not supported", () -> shows(back, "Archivo no soportado."));
        // None of the three documents reached the server.
        assertEquals(before, Backend.db.getAsJsonArray("mensajes_detalle").size());
        // a rejected file is not sent again with the next text
        send(back, "Sin adjunto");
        waitFor("the text bubble", () -> shown(thread).contains("Sin adjunto"));
        // An empty file_name on the next text shows the rejected file was dropped rather than kept
        // for the next send.
        assertEquals("", row("mensajes_detalle", before + 1).get("file_name").getAsString());
    }

    @Test
    public void downloadAttachment_savesItAndOpensItThroughTheFileProvider() throws Exception {
        // A gif, one of the types that messages accept, answers the logo.
        JsonObject gif = Backend.db.getAsJsonArray("mensajes_detalle").get(1).getAsJsonObject().deepCopy();
        gif.addProperty("id", 20);
        // User 1 is the mentor, so for the logged-in entrepreneur the gif appears as the other
        // participant's file.
        gif.addProperty("user_id", 1);
        gif.addProperty("file_name", "/mensajes/20/logo.gif");
        Backend.db.getAsJsonArray("mensajes_detalle").add(gif);
        // Backend.files is the fake server's file store, keyed by file_name; three bytes are
        // enough for the download.
        Backend.files.put("/mensajes/20/logo.gif", new byte[]{'G', 'I', 'F'});
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        RecyclerView thread = openConversation(back, 1);
        // This first tap has no storage permission yet, so it ends at the prompt.
        chip(thread, "boceto_log...").performClick();
        deniedStorage(back);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] stored = Backend.files.get("/mensajes/2/boceto_logo.png");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The same chip is downloaded twice; the second copy gets "_1" appended rather than
        // overwriting the first.
        for (String name : new String[]{"boceto_logo.png", "boceto_logo.png_1"}) {
            chip(thread, "boceto_log...").performClick();
            waitFor("the viewer", () -> shadowOf(back).peekNextStartedActivity() != null);
            Intent view = shadowOf(back).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/jpeg", view.getType());
            // The file is shared through the app's own FileProvider authority, not as a raw file
            // path.
            assertEquals("com.velbedex.panialex.mentorias.helpers.GenericFileProvider", view.getData().getAuthority());
            assertTrue(view.getData().getPath().endsWith("/" + name));
            // Without the read grant, the viewer app could not open the provider's URI.
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The saved copy in the public Downloads folder matches the server's bytes exactly.
            assertArrayEquals(stored, Files.readAllBytes(new File(downloads, name).toPath()));
            // Waits for the busy flag to clear, so the next tap does not land on a download still
            // running.
            waitFor("the end of the download", () -> GlobalVariables.working.isEmpty());
        }
        assertTrue(shows(back, "Descarga completada"));

        chip(thread, "logo.gif").performClick();
        waitFor("the viewer", () -> shadowOf(back).peekNextStartedActivity() != null);
        Intent view = shadowOf(back).getNextStartedActivity();
        // The gif's type is image/gif; the type differs by extension.
        assertEquals("image/gif", view.getType());
        assertTrue(view.getData().getPath().endsWith("/logo.gif"));
        waitFor("the end of the download", () -> GlobalVariables.working.isEmpty());
    }

    @Test
    public void acceptMeetingRequest_showsAceptadoAndTheServerKeepsIt() {
        MainBackActivity back = openList(loginAs(E, E_CLAVE));
        // Row 0 on the entrepreneur's list is conversation 2, the meeting request.
        RecyclerView thread = openConversation(back, 0);
        View card = thread.getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.clSolicitudReunion).getVisibility());
        assertEquals("Agenda 20/05/2024 10:00", text(card, R.id.txtTituloReu));
        assertEquals(View.VISIBLE, card.findViewById(R.id.clBotones).getVisibility());
        card.findViewById(R.id.bt_aceptarReu).performClick();
        waitFor("Aceptado", () -> texts(card).contains("Aceptado"));
        assertEquals(View.GONE, card.findViewById(R.id.clBotones).getVisibility());
        // "A" is the stored state of an accepted request.
        assertEquals("A", row("mensajes", 2).get("estado_reunion").getAsString());
        // Scrolled away and back: bound again, the card stays answered
        thread.getAdapter().onBindViewHolder(thread.findViewHolderForAdapterPosition(0), 0);
        assertEquals(View.GONE, card.findViewById(R.id.clBotones).getVisibility());
        // A rebound card shows the stored state in capitals, while the freshly answered card shows
        // "Aceptado".
        assertTrue(texts(card).contains("ACEPTADO"));
    }

    @Test
    public void rejectAndAnswersTheServerRefuses() {
        // Diego asks the mentor for a meeting
        JsonObject pedido = row("mensajes", 2).deepCopy();
        // The copy becomes request 5, sent by the entrepreneur (2) to the mentor (1), so the
        // mentor gets the reject button.
        pedido.addProperty("id", 5);
        pedido.addProperty("from_user_id", 2);
        pedido.addProperty("to_user_id", 1);
        pedido.addProperty("titulo", "Agenda 25/05/2024 15:00");
        pedido.addProperty("fecha", "2024-05-10 10:00:00");
        Backend.db.getAsJsonArray("mensajes").add(pedido);
        MainBackActivity back = openList(loginAs(M, M_CLAVE));
        // Row 0 is the new request 5, as the stored state checked below shows.
        RecyclerView thread = openConversation(back, 0);
        View card = thread.getChildAt(0);
        card.findViewById(R.id.bt_rechazarReu).performClick();
        waitFor("Rechazado", () -> texts(card).contains("Rechazado"));
        // "R" is the stored state of a rejected request.
        assertEquals("R", row("mensajes", 5).get("estado_reunion").getAsString());
        thread.getAdapter().onBindViewHolder(thread.findViewHolderForAdapterPosition(0), 0);
        assertEquals(View.GONE, card.findViewById(R.id.clBotones).getVisibility());

        // an answer the server refuses (already answered) reaches the screen once, as an error
        List<String> calls = new ArrayList<>();
        // Calls the view model directly on a request that is already answered; each callback
        // records its data and its error.
        MensajeDetalleViewModel.agendaAceptar(back, (data, error) -> calls.add(data + "|" + error), 5);
        MensajeDetalleViewModel.agendaRechazar(back, (data, error) -> calls.add(data + "|" + error), 5);
        waitFor("the answers", () -> calls.size() >= 2);
        // Waits a little longer, so a second callback for the same call would show up in the list.
        settle(500);
        // Each call reports exactly once, with null data and the server's message as the error.
        assertEquals(Arrays.asList("null|La solicitud de reunión ya fue respondida", "null|La solicitud de reunión ya fue respondida"), calls);
        // Neither refused answer changed the stored state.
        assertEquals("R", row("mensajes", 5).get("estado_reunion").getAsString());
    }

    @Test
    public void newMessagesReloadTheOpenList() {
        // the admin's conversation with Lucía, read
        MainBackActivity back = openList(loginAs("admin@mentorias.example", "admin123"));
        // The admin's single conversation starts out read.
        assertEquals(R.drawable.ic_chat_bubble_outline_black_24dp, bubble(rows(back).getChildAt(0)));
        // Adds an unread row straight into the server data; only the list's polling can bring it
        // onto the screen.
        reply(4, 3, "Una consulta más");
        waitFor("the unread bubble", () -> bubble(rows(back).getChildAt(0)) == R.drawable.ic_chat_bubble_black_24dp);
    }

    @Test
    public void newMessagesReloadTheListAfterASearch() throws Exception {
        MainBackActivity back = openList(loginAs("admin@mentorias.example", "admin123"));
        // the search bar stays open past the poll's 3 seconds, then a search runs
        back.findViewById(R.id.cl_search).performClick();
        // A real sleep, so that the poll's own timer passes while the bar is open.
        Thread.sleep(3500);
        search(back, "Lucía");
        // The search leaves one row, the one that the reply below changes.
        waitFor("the row", () -> rows(back).getChildCount() == 1);
        reply(4, 3, "Una consulta más");
        waitFor("the unread bubble", () -> bubble(rows(back).getChildAt(0)) == R.drawable.ic_chat_bubble_black_24dp);
    }

    @Test
    public void newMessagesReloadTheOpenConversation() {
        MainBackActivity back = openList(loginAs(M, M_CLAVE));
        RecyclerView thread = openConversation(back, 1);
        // User 2 writes in conversation 1 while the mentor has it open; the conversation's polling
        // must show the new bubble.
        reply(1, 2, "¿Confirmamos el jueves a las 10?");
        waitFor("the new bubble", () -> shown(thread).contains("¿Confirmamos el jueves a las 10?"));
    }

    // ---- helpers

    /** Another app's provider: no row for /vacio, a row without the DATA column otherwise. */
    public static class OtherAppProvider extends MediaStoreProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A cursor that has the DATA column but no rows.
            if (uri.getPath().equals("/vacio")) return new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            // A row whose only column is _display_name, so no DATA value can be read from it.
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name"});
            c.addRow(new Object[]{"foto.jpg"});
            return c;
        }
    }

    /** Taps the message bubble once the home screen has loaded (before, the tap only shows the busy text). */
    static MainBackActivity tapBubble(MainActivity main) {
        RecyclerView news = main.findViewById(R.id.rv_news);
        // Waits until the news list has rows and the busy flag is clear, since an earlier tap only
        // shows the busy text.
        waitFor("the home screen", () -> news.getChildCount() > 0 && GlobalVariables.working.isEmpty());
        main.findViewById(R.id.cl_msg).performClick();
        return follow(main, MainBackActivity.class);
    }

    static MainBackActivity openList(MainActivity main) {
        MainBackActivity back = tapBubble(main);
        // Returns only after at least one conversation row is on screen.
        waitFor("the conversations", () -> rows(back).getChildCount() > 0);
        return back;
    }

    static RecyclerView rows(MainBackActivity back) {
        return back.findViewById(R.id.rv_mensajes);
    }

    static RecyclerView openConversation(MainBackActivity back, int index) {
        rows(back).getChildAt(index).performClick();
        // The thread's RecyclerView appears only after the fragment switch, so it is looked up
        // again on each check, along with the busy flag.
        waitFor("the conversation", () -> back.findViewById(R.id.rv_mensaje) != null
                && ((RecyclerView) back.findViewById(R.id.rv_mensaje)).getChildCount() > 0 && GlobalVariables.working.isEmpty());
        return back.findViewById(R.id.rv_mensaje);
    }

    static void search(MainBackActivity back, String word) {
        // Taps the search button first; the text field and the start button are used only after
        // it.
        back.findViewById(R.id.cl_search).performClick();
        ((TextView) back.findViewById(R.id.txtSearch)).setText(word);
        back.findViewById(R.id.btStarSearch).performClick();
        // MensajesFragment.searching is static and drops once the filter has run.
        waitFor("the search", () -> !MensajesFragment.searching);
    }

    /** Taps the item of the popup menu on screen, as a user would. */
    static void tapPopup(String title) {
        // Lets the popup show before the latest popup window is read.
        settle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                // A real item view from the adapter is passed, as a tap on screen would provide
                // one.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        // Fails when the popup has no item with that exact title.
        throw new AssertionError("No popup item " + title);
    }

    /** A view of the screen in the activity's container (the toolbar holds some of the same ids). */
    static View screen(MainBackActivity back, int id) {
        // Searching inside the main_container fragment's view avoids picking up a toolbar view
        // with the same id.
        return back.getSupportFragmentManager().findFragmentById(R.id.main_container).getView().findViewById(id);
    }

    /** A reply the other participant writes, unread, as the server stores it. */
    static void reply(int mensajeId, int userId, String texto) {
        JsonObject d = new JsonObject();
        // 100 plus the table size gives a new id on each call, since the table grows by one each
        // time; with 6 rows the id is 106.
        d.addProperty("id", 100 + Backend.db.getAsJsonArray("mensajes_detalle").size());
        d.addProperty("mensaje_id", mensajeId);
        d.addProperty("user_id", userId);
        d.addProperty("texto", texto);
        d.addProperty("file_name", "");
        d.addProperty("fecha", "2024-05-11 10:00:00");
        // visto 0 leaves the reply unread, which is what turns the bubble filled.
        d.addProperty("visto", 0);
        Backend.db.getAsJsonArray("mensajes_detalle").add(d);
    }

    /** Without storage permission: the system's prompt, then "No tiene permiso", and nothing else starts. */
    static void deniedStorage(MainBackActivity back) {
        waitFor("no permission", () -> shows(back, "No tiene permiso"));
        // The first started activity must be the system's permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(back).getNextStartedActivity().getAction());
        // Nothing else was started after the request, so no picker or viewer opened.
        assertNull(shadowOf(back).getNextStartedActivity());
    }

    static void send(MainBackActivity back, String text) {
        ((TextView) back.findViewById(R.id.txt_new_msg)).setText(text);
        back.findViewById(R.id.btnSend).performClick();
    }

    /** Grants storage as the user would, taps Adjuntar and the menu item; returns the picker asked for. */
    static Intent pickFrom(MainBackActivity back, String item) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen(back, R.id.bt_attach).performClick();
        tapPopup(item);
        // Takes the intent the app started for a result, so tests can answer it with
        // receiveResult.
        return shadowOf(back).getNextStartedActivityForResult().intent;
    }

    /** Picks a document as the picker screen returns it. */
    static void pickDoc(MainBackActivity back, File doc) {
        Intent pick = pickFrom(back, "Archivo");
        ArrayList<String> paths = new ArrayList<>();
        paths.add(doc.getAbsolutePath());
        // Answers with the SELECTED_DOCS path list the picker returns, without opening the picker
        // screen.
        shadowOf(back).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_DOCS", paths));
    }

    static ListView listOf(Activity a) {
        // The first child of the content view is the picker's list.
        return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A file of that size in the device's storage. */
    static File file(String path, long size) throws Exception {
        // Paths are relative to the external storage root that the app and the picker read.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            // setLength gives the file its exact size without writing any bytes.
            out.setLength(size);
        }
        return f;
    }


    /** The file chip showing that name in a conversation. */
    static View chip(RecyclerView thread, String name) {
        // Scrolls to the end first, so the rows that hold chips are laid out.
        shown(thread);
        for (int i = 0; i < thread.getChildCount(); i++)
            for (int id : new int[]{R.id.cl_file_my, R.id.cl_file_other}) {
                View c = thread.getChildAt(i).findViewById(id);
                if (c.getVisibility() == View.VISIBLE && texts(c).contains(name)) return c;
            }
        throw new AssertionError("No file chip " + name);
    }

    /** The texts of a conversation scrolled to its end, as the user would scroll. */
    static List<String> shown(RecyclerView thread) {
        // Scrolls to the last item and runs the main looper, so that row is laid out before the
        // texts are read.
        thread.scrollToPosition(thread.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        return texts(thread);
    }

    static int bubble(View row) {
        // Reads back the resource id the bubble's drawable was created from, through Robolectric's
        // shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.imgNewMsg)).getDrawable()).getCreatedFromResId();
    }

    static JsonObject row(String table, int id) {
        // Scans the table for the first element with that id and returns null when none matches.
        for (JsonElement e : Backend.db.getAsJsonArray(table))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }
}
