/*
 * Robolectric tests that drive the app's profile, profile-edit, photo, mentor/emprendedor and
 * user-list screens against the in-process Backend, whose JSON `db` and `files` map they both read
 * and change. The helpers chain: `ownProfile` opens the own profile from the drawer, `loaded`
 * waits for it to settle, and `openEdit` switches it to the edit form. Several tests change
 * `Backend.db` in the middle of a flow, for example by removing a role, the cities or a whole
 * user, to push the app into an error branch. Where later steps need the data again, they put the
 * entry back. Pictures are matched by comparing the centre pixel of the shown bitmap with that of
 * the stored PNG, so the check does not depend on the image view's scaling.
 */
package com.velbedex.panialex.mentorias;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velbedex.panialex.mentorias.adapters.EmprendedoresListAdapter;
import com.velbedex.panialex.mentorias.models.Usuario;
import com.velbedex.panialex.mentorias.view.models.CiudadesViewModel;
import com.velbedex.panialex.mentorias.view.models.UsuariosViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, their edition and photo, the mentor/emprendedor links and the users list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AppHarness {

    /**
     * The mentor and emprendedor accounts most tests log in with; the admin and guest accounts are
     * written inline where they are used.
     */
    static final String MENTOR = "mentor@mentorias.example", EMPRENDEDOR = "emprendedor@mentorias.example";


    /** Logs out from the drawer (the app then restarts in a new process) and logs in again. */
    private static MainActivity relogin(MainActivity main, String email, String clave) throws Exception {
        // Fires the drawer's logout item as if the user had picked it, without opening the drawer.
        main.navView.getMenu().performIdentifierAction(R.id.ml_logout, 0);
        waitFor("the restart", main::isFinishing);
        // Logout must finish the main screen and start SplashActivity; `getNextStartedActivity`
        // takes that intent off the shadow's queue.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        newProcess();
        return loginAs(email, clave);
    }

    /**
     * Opens the profile of whoever is logged in through the drawer's profile item, then waits on
     * the MainBackActivity that this starts.
     */
    private static MainBackActivity ownProfile(MainActivity main) {
        main.navView.getMenu().performIdentifierAction(R.id.ml_perfil, 0);
        return loaded(follow(main, MainBackActivity.class));
    }

    /**
     * Counts the profile as ready only when all three conditions hold together:
     * `GlobalVariables.working` is empty (nothing pending), the name view is inflated, and the
     * main profile block is visible. The same activity is returned so calls can chain.
     */
    private static MainBackActivity loaded(MainBackActivity back) {
        waitFor("the profile", () -> GlobalVariables.working.isEmpty() && back.findViewById(R.id.txtUserName) != null
                && back.findViewById(R.id.cl_userProf_main2).getVisibility() == View.VISIBLE);
        return back;
    }

    /**
     * Collects the texts shown inside the fragment container in order, so whole screens can be
     * compared as one list.
     */
    private static List<String> screen(MainBackActivity back) {
        return texts(back.findViewById(R.id.main_container));
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * For the 40×40 bitmaps that `png` writes, this reads pixel (20, 20); those files are filled
     * with a single colour, so this one pixel identifies them.
     */
    private static int centre(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /** Waits until the image view shows the picture the server stores under that path. */
    private static void showsPhoto(ImageView img, String storagePath) {
        // The expected colour comes from decoding the bytes the server holds at that path, so the
        // test follows whatever image the backend stores.
        byte[] png = Backend.files.get(storagePath);
        int want = centre(BitmapFactory.decodeByteArray(png, 0, png.length));
        // Image loading is asynchronous, so this polls. A placeholder that is not a
        // BitmapDrawable, or an older image of another colour, keeps the wait going.
        waitFor("the photo " + storagePath, () -> img.getDrawable() instanceof BitmapDrawable
                && centre(((BitmapDrawable) img.getDrawable()).getBitmap()) == want);
    }

    /**
     * Writes a 40×40 PNG filled with one colour into the cache directory under `name`, overwriting
     * any earlier file, and returns it for use as a gallery pick.
     */
    private static File png(String name, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * The edit form has replaced the profile once the Guardar button exists. Waiting for `working`
     * to empty as well lets the form's data finish loading before the test reads it.
     */
    private static MainBackActivity openEdit(MainBackActivity back) {
        back.findViewById(R.id.btnEdit).performClick();
        waitFor("the edit form", () -> back.findViewById(R.id.btnGuardar) != null && GlobalVariables.working.isEmpty());
        return back;
    }

    /**
     * The drawer header shows the short name; tapping its picture opens the full own profile. On
     * that screen edit and "more" are visible, but there is no send-message button.
     */
    @Test
    public void ownProfileFromDrawerHeader() {
        MainActivity main = loginAs(MENTOR, "mentor123");
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals("Marta B.", ((TextView) main.findViewById(R.id.txtMenuUserName)).getText().toString());
        main.findViewById(R.id.imgMenuUser).performClick();
        MainBackActivity back = loaded(follow(main, MainBackActivity.class));

        // The emprendedores appear as one text with a newline after each name, and the social rows
        // are listed by their labels only.
        assertEquals(Arrays.asList("Marta Benítez", "Mentor", "Tus emprendedores", "Diego Acosta\nLucía Giménez\n",
                "Biografía", "Contadora, acompaña emprendimientos desde hace diez años.",
                "C.I.: ", "1234567", "Fecha de nacimiento: ", "12-04-1980", "e-mail: ", "mentor@mentorias.example",
                "Teléfono: ", "021 111 111", "Celular: ", "0981 111 111", "Dirección: ", "Av. España 1234",
                "Ciudad: ", "Central, Luque", "Redes sociales", "Facebook", "Twitter", "Skype", "LinkedIn", "Instagram", "Google"),
                screen(back));
        assertTrue(visible(back, R.id.btnEdit));
        assertTrue(visible(back, R.id.clMore));
        assertFalse(visible(back, R.id.btnSendMsg));
        showsPhoto(back.findViewById(R.id.imgUser), "/perfiles/1.png");
    }

    /**
     * Reaches another user's profile by way of the messages list, tapping the avatar in the
     * conversation row with that subject.
     */
    @Test
    public void otherUsersProfileFromConversation() {
        MainActivity main = loginAs(MENTOR, "mentor123");
        main.navView.getMenu().performIdentifierAction(R.id.ml_mensajes, 0);
        MainBackActivity list = follow(main, MainBackActivity.class);
        waitFor("the conversations", () -> shows(list, "Informe de avance"));
        RecyclerView rv = list.findViewById(R.id.rv_mensajes);
        // Any row whose texts contain the subject gets its avatar clicked. `follow` then picks up
        // the started MainBackActivity.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).contains("Informe de avance")) rv.getChildAt(i).findViewById(R.id.imgUser).performClick();
        MainBackActivity back = loaded(follow(list, MainBackActivity.class));

        // Lucía's: address and the one network she has; no private rows, edit or "more"; a mentor may write to her.
        assertEquals(Arrays.asList("Lucía Giménez", "Emprendedor", "Enviar mensaje", "Dirección: ", "Ruta 7 km 5", "Ciudad: ",
                "Alto Paraná, Ciudad del Este", "Redes sociales", "LinkedIn"), screen(back));
        assertFalse(visible(back, R.id.btnEdit));
        assertFalse(visible(back, R.id.clMore));
        assertTrue(visible(back, R.id.btnSendMsg));
        showsPhoto(back.findViewById(R.id.imgUser), "/perfiles/3.png");
    }

    @Test
    public void otherUsersProfileWithoutRole() {
        MainActivity main = loginAs(EMPRENDEDOR, "emprende123");
        MainBackActivity back = usuarios(main);
        // the server gives Lucía no role
        Backend.db.getAsJsonArray("usuarios").get(2).getAsJsonObject().remove("rol");
        // The role is removed only after the list has loaded, so only the profile request sees it
        // missing. The tap opens the profile inside the same activity, which is why `loaded(back)`
        // is used.
        tap(back.findViewById(R.id.rv_conteiner), "Lucía Giménez");
        loaded(back);
        assertEquals("Lucía Giménez", ((TextView) back.findViewById(R.id.txtUserName)).getText().toString());
        // The lookup is scoped to the fragment container, so it checks the role view of the
        // profile itself.
        assertFalse(back.findViewById(R.id.main_container).findViewById(R.id.txtNavViewRol).isShown());
        assertFalse(visible(back, R.id.btnSendMsg));
    }

    @Test
    public void profileWithUserIdZero() {
        MainActivity main = loginAs(MENTOR, "mentor123");
        // a forum post whose author comes as 0 opens the profile with it
        launch(MainBackActivity.class, new Intent(main, MainBackActivity.class).putExtra("to", "UserProfileFragment").putExtra("user_id", 0));
        settle(300);
        assertEquals("Error user_id = 0", ShadowToast.getTextOfLatestToast());
        assertEquals("", GlobalVariables.working);
    }

    @Test
    public void openSocialNetworksAndSkype() {
        MainBackActivity back = ownProfile(loginAs(MENTOR, "mentor123"));
        // `rows` and `urls` are parallel arrays. Each click must start ACTION_VIEW with the
        // address built from the stored handle; Skype uses the `skype:` scheme instead of a web
        // URL.
        int[] rows = {R.id.clProfileFace, R.id.clProfileTwitter, R.id.clProfileLinkedim, R.id.clProfileInstagram, R.id.clProfileGoogle, R.id.clProfileSkipe};
        String[] urls = {"https://www.facebook.com/marta.benitez", "https://twitter.com/martabenitez", "https://www.linkedin.com/in/martabenitez",
                "https://www.instagram.com/marta.benitez", "https://www.google.com/search?q=marta.benitez", "skype:marta.benitez"};
        for (int i = 0; i < rows.length; i++) {
            back.findViewById(rows[i]).performClick();
            // Each click's intent is taken off the queue here, so every iteration checks the
            // intent of its own click only.
            Intent view = shadowOf(back).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }

    @Test
    public void mentorsEmprendedoresAndEmprendedorsMentor() throws Exception {
        MainActivity main = loginAs(MENTOR, "mentor123");
        MainBackActivity back = ownProfile(main);
        // On a mentor's own profile, this entry opens the list of that mentor's emprendedores; the
        // wait ends when both rows are laid out.
        back.findViewById(R.id.txt_MenEmpDesc).performClick();
        waitFor("the emprendedores", () -> back.findViewById(R.id.rv) != null && ((RecyclerView) back.findViewById(R.id.rv)).getChildCount() == 2);
        RecyclerView rv = back.findViewById(R.id.rv);
        assertEquals(Arrays.asList("Diego Acosta", "Lucía Giménez"), texts(rv));
        showsPhoto((ImageView) rv.getChildAt(0).findViewById(R.id.imgUser), "/perfiles/2.png");
        // A null element binds nothing, so its row still shows Lucía; a tap on it opens nothing
        EmprendedoresListAdapter.mDataset[1] = null;
        // Calling `onBindViewHolder` directly on the existing holder rebinds position 1 with the
        // null entry, without waiting for a layout pass.
        rv.getAdapter().onBindViewHolder(rv.findViewHolderForAdapterPosition(1), 1);
        // Keeps the current fragment so that, after the tap on the null row and a 200 ms settle,
        // the test can check that no other fragment replaced it.
        Fragment list = back.getSupportFragmentManager().findFragmentById(R.id.main_container);
        rv.getChildAt(1).performClick();
        settle(200);
        assertSame(list, back.getSupportFragmentManager().findFragmentById(R.id.main_container));
        tap(rv, "Diego Acosta");
        loaded(back);
        assertEquals("Diego Acosta", ((TextView) back.findViewById(R.id.txtUserName)).getText().toString());
        assertTrue(visible(back, R.id.btnSendMsg));
        // The private-information block stays hidden on a profile other than one's own.
        assertFalse(visible(back, R.id.clInfoPrivate));

        // The second half repeats the flow from the emprendedor side, where the same entry reads
        // "Tu mentor" and leads to the mentor's profile.
        MainBackActivity own = ownProfile(relogin(main, EMPRENDEDOR, "emprende123"));
        assertTrue(screen(own).containsAll(Arrays.asList("Tu mentor", "Marta Benítez")));
        own.findViewById(R.id.txt_MenEmpDesc).performClick();
        // The mentor/emprendedor block of the own profile disappearing shows that the view
        // changed; only after that is the new profile awaited.
        waitFor("the mentor's profile", () -> !visible(own, R.id.cl_MenEmp) && GlobalVariables.working.isEmpty());
        loaded(own);
        assertEquals("Marta Benítez", ((TextView) own.findViewById(R.id.txtUserName)).getText().toString());
        // An emprendedor writes to other emprendedores only, not to the mentor from here.
        assertFalse(visible(own, R.id.btnSendMsg));
        assertFalse(visible(own, R.id.btnEdit));
    }

    @Test
    public void editProfile() throws Exception {
        MainActivity main = loginAs(MENTOR, "mentor123");
        MainBackActivity back = openEdit(ownProfile(main));
        assertEquals("Marta", ((EditText) back.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("1234567", ((EditText) back.findViewById(R.id.txtCi)).getText().toString());
        assertEquals("marta.benitez", ((EditText) back.findViewById(R.id.txtSkype)).getText().toString());
        Spinner dep = back.findViewById(R.id.txtDep), ciudad = back.findViewById(R.id.txtCiudad);
        assertEquals("Central", dep.getSelectedItem());
        assertEquals("Luque", ciudad.getSelectedItem());
        assertEquals(Arrays.asList("Departamento", "Central", "Alto Paraná", "Itapúa"), items(dep));
        DatePicker fecha = back.findViewById(R.id.txtfecha);
        // DatePicker months start at zero, so (1980, 3, 12) is 12 April 1980, matching the
        // "12-04-1980" shown on the profile.
        assertEquals(Arrays.asList(1980, 3, 12), Arrays.asList(fecha.getYear(), fecha.getMonth(), fecha.getDayOfMonth()));

        type(back, R.id.txtNombre, "Marta Elena");
        type(back, R.id.txtHistoria, "Contadora y docente.");
        type(back, R.id.txtCell, "0991 555 555");
        // Clearing the Facebook handle must store "" and hide that row on the profile, as checked
        // below.
        type(back, R.id.txtFace, "");
        // Position 0 of the department spinner is the "Departamento" placeholder, so position 2 is
        // the third listed department, and the server gets `departamento_id` 2. The city spinner
        // at position 3 likewise ends as `ciudad_id` 3.
        dep.setSelection(2);
        ciudad.setSelection(3);
        // Month 10 is November, so the profile shows "03-11-1981" and the server stores
        // "1981-11-03".
        fecha.updateDate(1981, 10, 3);
        back.findViewById(R.id.btnGuardar).performClick();
        waitFor("back on the profile", () -> back.findViewById(R.id.btnGuardar) == null);
        loaded(back);

        // The shown name is the edited first name followed by the unchanged surname.
        List<String> shown = Arrays.asList("Marta Elena Benítez", "Contadora y docente.", "03-11-1981", "0991 555 555", "Alto Paraná, Ciudad del Este");
        assertTrue(screen(back).containsAll(shown));
        assertFalse(visible(back, R.id.clProfileFace));
        // Index 0 of the `usuarios` array is the mentor's record, the one just edited.
        JsonObject u = Backend.db.getAsJsonArray("usuarios").get(0).getAsJsonObject();
        assertEquals("Marta Elena", u.get("nombre").getAsString());
        assertEquals("1981-11-03", u.get("f_nacimiento").getAsString());
        assertEquals(2, u.get("departamento_id").getAsInt());
        assertEquals(3, u.get("ciudad_id").getAsInt());
        assertEquals("", u.get("facebook").getAsString());

        // A new session reads it back from the server.
        MainBackActivity again = ownProfile(relogin(main, MENTOR, "mentor123"));
        assertTrue(screen(again).containsAll(shown));
    }

    /**
     * Reads every adapter item by position, including the placeholder at 0.
     */
    private static List<Object> items(Spinner s) {
        Object[] a = new Object[s.getCount()];
        for (int i = 0; i < a.length; i++) a[i] = s.getItemAtPosition(i);
        return Arrays.asList(a);
    }

    @Test
    public void editChecksAndCancel() {
        MainBackActivity back = openEdit(ownProfile(loginAs(EMPRENDEDOR, "emprende123")));
        // A string snapshot of the whole database, compared after the failed saves to prove that
        // none of them sent anything.
        String before = Backend.db.toString();
        String[][] checks = {{"txtNombre", "Debe cargar un nombre"}, {"txtApellido", "Debe cargar un apellido"}, {"txtCi", "Debe cargar una C.I."}};
        for (String[] c : checks) {
            // Resolves each field name to its view id at run time, so the name and its error
            // message stay paired in one row of the array.
            int id = back.getResources().getIdentifier(c[0], "id", back.getPackageName());
            String old = ((EditText) back.findViewById(id)).getText().toString();
            type(back, id, "");
            back.findViewById(R.id.btnGuardar).performClick();
            sees(back, c[1]);
            // Restores the field before the next round, so each save attempt has exactly one
            // required field empty.
            type(back, id, old);
        }
        settle(300);
        assertEquals(before, Backend.db.toString());
        // Cancel must return to the logged-in user's profile without saving.
        back.findViewById(R.id.btnCancelar).performClick();
        loaded(back);
        assertEquals("Diego Acosta", ((TextView) back.findViewById(R.id.txtUserName)).getText().toString());
    }

    @Test
    public void editWhenTheCitiesFailToLoad() {
        MainBackActivity back = ownProfile(loginAs(MENTOR, "mentor123"));
        // the cities are not in memory (a restored process) and the server fails to give them
        CiudadesViewModel.ciudades = null;
        JsonElement ciudades = Backend.db.remove("ciudades");
        openEdit(back);
        // The cities are put back right after the form opens, so the save and later loads see
        // them; the city spinner stays empty because it loaded while they were missing.
        Backend.db.add("ciudades", ciudades);
        assertNull(((Spinner) back.findViewById(R.id.txtCiudad)).getSelectedItem());
        type(back, R.id.txtCell, "0991 555 555");
        back.findViewById(R.id.btnGuardar).performClick();
        waitFor("back on the profile", () -> back.findViewById(R.id.btnGuardar) == null);
        loaded(back);
        JsonObject u = Backend.db.getAsJsonArray("usuarios").get(0).getAsJsonObject();
        assertEquals("0991 555 555", u.get("celular").getAsString());
        // The phone change is saved even with no city selected, and `ciudad_id` is stored as 1.
        assertEquals(1, u.get("ciudad_id").getAsInt());
    }

    @Test
    public void changeProfilePhoto() throws IOException {
        MainBackActivity back = openEdit(ownProfile(loginAs(MENTOR, "mentor123")));
        ImageView preview = back.findViewById(R.id.imgUser);

        // Without storage permission the photo button only shows a toast; permission is granted
        // afterwards for the remaining steps.
        back.findViewById(R.id.imageButton).performClick();
        sees(back, "No tiene permiso");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A RESULT_OK with no data intent, and then a URI from an authority nothing answers, must
        // each give their own message and leave the preview hidden.
        pick(back, (Intent) null);
        sees(back, "No se encuentra la imagen");
        pick(back, new Intent().setData(Uri.parse("content://otra.app/imagenes/1")));
        sees(back, "Imposible cargar la imagen");
        assertFalse(preview.isShown());
        // a provider that answers with no row, or with no DATA column
        Robolectric.setupContentProvider(MensajesJobsTest.OtherAppProvider.class, "otra.app");
        pick(back, new Intent().setData(Uri.parse("content://otra.app/vacio")));
        pick(back, new Intent().setData(Uri.parse("content://otra.app/sin_dato")));
        assertFalse(preview.isShown());

        // Over 1 MB: refused on Guardar, nothing sent.
        File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "grande.jpg");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // 1,000,001 bytes of zeros, one byte past a million. It is picked without a preview,
            // and only Guardar rejects it, so `img_perfil` keeps its old path.
            out.write(new byte[1_000_001]);
        }
        pick(back, big);
        back.findViewById(R.id.btnGuardar).performClick();
        sees(back, "debe ser menor a 1 Mb");
        assertEquals("/perfiles/1.png", Backend.db.getAsJsonArray("usuarios").get(0).getAsJsonObject().get("img_perfil").getAsString());

        File photo = png("foto.png", Color.rgb(200, 30, 40));
        pick(back, photo);
        waitFor("the preview", () -> preview.getDrawable() instanceof BitmapDrawable
                && centre(((BitmapDrawable) preview.getDrawable()).getBitmap()) == Color.rgb(200, 30, 40));
        back.findViewById(R.id.btnGuardar).performClick();
        waitFor("back on the profile", () -> back.findViewById(R.id.btnGuardar) == null);
        loaded(back);
        // The upload replaces the bytes stored at the old path, whose length must now equal the
        // picked file's size.
        assertEquals(photo.length(), Backend.files.get("/perfiles/1.png").length);
        // Same storage path as the old photo: the profile must not show the cached one.
        showsPhoto(back.findViewById(R.id.imgUser), "/perfiles/1.png");
    }

    /** Taps the photo button and returns the picked image as the gallery would. */
    private static void pick(MainBackActivity back, File file) {
        // Makes the stubbed media store resolve the gallery URI below to this file's path.
        MediaStoreProvider.path = file.getAbsolutePath();
        pick(back, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    private static void pick(MainBackActivity back, Intent result) {
        // The photo button starts a chooser; the actual pick request is carried in its
        // EXTRA_INTENT and must ask for any image type.
        back.findViewById(R.id.imageButton).performClick();
        Intent chooser = shadowOf(back).getNextStartedActivity();
        Intent pickIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        assertEquals("image/*", pickIntent.getType());
        // Delivers the result to the activity as the answer to the chooser, the way the system
        // would return a gallery selection. `result` may be null.
        shadowOf(back).receiveResult(chooser, Activity.RESULT_OK, result);
    }

    @Test
    public void usersListAndSearch() throws Exception {
        // Before any list has loaded a search matches nothing.
        List<Object> found = new ArrayList<>();
        UsuariosViewModel.search((data, error) -> found.add(data), "ORT");
        // The callback must have run before `search` returned, since the result is read straight
        // away.
        assertEquals(0, ((Usuario[]) found.get(0)).length);

        MainActivity main = loginAs("admin@mentorias.example", "admin123");
        MainBackActivity back = usuarios(main);
        waitFor("the users", () -> GlobalVariables.working.isEmpty() && ((RecyclerView) back.findViewById(R.id.rv_conteiner)).getChildCount() == 4);
        RecyclerView rv = back.findViewById(R.id.rv_conteiner);
        assertEquals(Arrays.asList("Marta Benítez", "Mentor", "Diego Acosta", "Emprendedor", "Lucía Giménez", "Emprendedor", "Ana Ortiz", "Invitado"), texts(rv));
        // The first three rows use photos 1 to 3; the fourth row (i == 3) uses photo 5.
        for (int i = 0; i < 4; i++) showsPhoto((ImageView) rv.getChildAt(i).findViewById(R.id.imgUser), "/perfiles/" + (i == 3 ? 5 : i + 1) + ".png");

        // The upper-case "ORT" matches a mixed-case surname, so the search ignores case.
        buscar("ORT");
        MainBackActivity.btn_searchThis.performClick();
        waitFor("the result", () -> rv.getChildCount() == 1);
        assertEquals(Arrays.asList("Ana Ortiz", "Invitado"), texts(rv));
        buscar("xyz");
        MainBackActivity.btn_searchThis.performClick();
        sees(back, "No se encontraron coincidencias");
        // A search with no match keeps the previous result on screen and only shows the message.
        assertEquals(Arrays.asList("Ana Ortiz", "Invitado"), texts(rv));

        tap(rv, "Ana Ortiz");
        loaded(back);
        assertEquals("Ana Ortiz", ((TextView) back.findViewById(R.id.txtUserName)).getText().toString());
        // Viewed by the admin, a guest's profile offers the send-message button.
        assertTrue(visible(back, R.id.btnSendMsg));

        // Guests do not get the list.
        MainActivity guest = relogin(main, "invitado@mentorias.example", "invitado123");
        assertFalse(guest.navView.getMenu().findItem(R.id.ml_usuarios).isVisible());
    }

    @Test
    public void usersListAfterAFailedLoad() {
        MainActivity main = loginAs("admin@mentorias.example", "admin123");
        MainBackActivity first = usuarios(main);
        waitFor("the users", () -> GlobalVariables.working.isEmpty() && ((RecyclerView) first.findViewById(R.id.rv_conteiner)).getChildCount() == 4);
        first.onBackPressed();

        // the next load fails; a search still shows the matches of the list loaded before
        JsonElement departamentos = Backend.db.remove("departamentos");
        main.navView.getMenu().performIdentifierAction(R.id.ml_usuarios, 0);
        MainBackActivity back = follow(main, MainBackActivity.class);
        sees(back, "Error del servidor");
        waitFor("the end of the load", () -> GlobalVariables.working.isEmpty());
        Backend.db.add("departamentos", departamentos);
        RecyclerView rv = back.findViewById(R.id.rv_conteiner);
        // The search still works from the list loaded earlier, returning the single match.
        buscar("GIM");
        MainBackActivity.btn_searchThis.performClick();
        waitFor("the result", () -> rv.getChildCount() == 1);
        assertEquals(Arrays.asList("Lucía Giménez", "Emprendedor"), texts(rv));

        // a failed answer that comes after the user left the screen
        UsuariosFragment list = (UsuariosFragment) back.getSupportFragmentManager().findFragmentById(R.id.main_container);
        back.onBackPressed();
        launched.get(launched.size() - 1).pause().stop().destroy();
        // A late error reaching the detached fragment must still clear `working`.
        list.CallbackLoaded(null, "Error del servidor");
        assertEquals("", GlobalVariables.working);
    }

    @Test
    public void profileMissingOnServer() {
        MainActivity main = loginAs(MENTOR, "mentor123");
        MainBackActivity back = usuarios(main);
        // The user is removed after the list has loaded, so the tap asks the server for someone it
        // no longer has.
        Backend.db.getAsJsonArray("usuarios").remove(2);
        tap(back.findViewById(R.id.rv_conteiner), "Lucía Giménez");
        sees(back, "No se encuentra el usuario en el servidor. Usuario no encontrado");
        // After the not-found message, `working` must be cleared and the profile block must stay
        // hidden.
        assertEquals("", GlobalVariables.working);
        assertFalse(visible(back, R.id.cl_userProf_main2));
    }
}
