package com.velbedex.panialex.mentorias;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric, as the Android host would, against the backend replacement of
 * stubs/backend: a fresh server and a fresh process (the app's static state) for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RealSleep.class)
public abstract class AppHarness {
    static Map<Field, Object> initialStatics;
    static final List<ActivityController<?>> launched = new ArrayList<>();

    static {
        // The restart paths end the process with System.exit: a test sees the exit, the JVM goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace())
                    if (e.getClassName().startsWith("com.velbedex.panialex.mentorias.") && !e.getClassName().contains("AppHarness"))
                        throw new SecurityException("System.exit(" + status + ")");
            }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
    }

    /** The 3-second polls of the message screens sleep for real on their threads, as on a device. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) ShadowPausedSystemClock.sleep(millis);
            else try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    @Before
    public void startServerAndProcess() throws Exception {
        System.setProperty("backend.url", Backend.start());
        newProcess();
        // The device: its storage mounted, the public folders (Download...) in it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MediaStoreProvider.path = null;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The host's media provider: reports the picked image's path in its DATA column. */
    public static class MediaStoreProvider extends ContentProvider {
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (path == null) return null;
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void stopServer() {
        // The message screens' polls stop first, so that none reaches the next test
        MensajesFragment.fragmentShowing = false;
        MensajeFragment.fragmentShowing = false;
        settle(300);
        // The test's screens end with its process: no late reply or image of it redraws them later.
        for (ActivityController<?> c : launched) {
            try { c.pause().stop(); } catch (RuntimeException ignored) { }
            try { c.destroy(); } catch (RuntimeException ignored) { }
        }
        launched.clear();
        // The app's threads and calls still running end before the server goes, so none of them
        // lands in the next test's process.
        quiet();
        Backend.stop();
    }

    /** Runs the main looper until the app has no thread or call running and nothing left to answer. */
    static void quiet() {
        for (int quiet = 0, n = 0; quiet < 3 && n < 300; n++) {
            settle(50);
            quiet = appThreadsRunning() ? 0 : quiet + 1;
        }
    }

    /** The app's own threads (unnamed) or HTTP calls still running. */
    static boolean appThreadsRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && (t.getName().startsWith("OkHttp http") || t.getName().matches("Thread-\\d+"))) return true;
        return false;
    }

    /** Static state as a newly started process has it; saved preferences stay, the old windows go. */
    static void newProcess() throws Exception {
        for (ActivityController<?> c : launched) {
            View decor = c.get().getWindow().getDecorView();
            if (decor.isAttachedToWindow()) c.get().getWindowManager().removeViewImmediate(decor);
        }
        launched.clear();
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            File root = new File("target/classes");
            try (Stream<java.nio.file.Path> files = Files.walk(new File(root, "com/velbedex/panialex/mentorias").toPath())) {
                for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                    String name = root.toPath().relativize(p).toString();
                    if (!name.endsWith(".class") || name.contains("/R$") || name.endsWith("/R.class")) continue;
                    Class<?> c = Class.forName(name.replace(".class", "").replace('/', '.'), true, AppHarness.class.getClassLoader());
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isSynthetic()) {
                            f.setAccessible(true);
                            initialStatics.put(f, f.get(null));
                        }
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) e.getKey().set(null, e.getValue());
        Field picasso = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // FileProvider keeps the storage roots of the first test's device
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Lets the server's replies and the app's threads arrive, running the main looper, until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
    }

    /** Runs the main looper for a while of app time, letting pending replies arrive. */
    static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(5); } catch (InterruptedException ignored) { }
        }
    }

    static <A extends Activity> A launch(Class<A> cls, Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup();
        launched.add(c);
        return c.get();
    }

    static SplashActivity launchSplash() {
        return launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
    }

    /** Starts the activity that `from` asked the host to start, as the host would. */
    @SuppressWarnings("unchecked")
    static <A extends Activity> A follow(Activity from, Class<A> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("Expected a start of " + expected.getSimpleName() + " but got " + next);
        return launch(expected, next);
    }

    /** Opens the users list from the main screen's drawer and waits for its first rows. */
    static MainBackActivity usuarios(MainActivity main) {
        main.navView.getMenu().performIdentifierAction(R.id.ml_usuarios, 0);
        MainBackActivity back = follow(main, MainBackActivity.class);
        waitFor("the users", () -> GlobalVariables.working.isEmpty() && ((RecyclerView) back.findViewById(R.id.rv_conteiner)).getChildCount() > 0);
        return back;
    }

    /** Logs in as a user would: splash, first empresa of the picker, login form; returns the MainActivity started. */
    static MainActivity loginAs(String email, String clave) {
        SplashActivity splash = launchSplash();
        waitFor("the empresa picker", () -> splash.findViewById(R.id.empresas_list_empresas) != null
                && ((RecyclerView) splash.findViewById(R.id.empresas_list_empresas)).getChildCount() > 0);
        // After a logout the splash puts up the picker more than once (per catalogue reply): the tap waits for the last.
        quiet();
        ((RecyclerView) splash.findViewById(R.id.empresas_list_empresas)).getChildAt(0).performClick();
        waitFor("the login form", () -> splash.findViewById(R.id.btIniciarSesion) != null);
        ((EditText) splash.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) splash.findViewById(R.id.txt_pass)).setText(clave);
        splash.findViewById(R.id.btIniciarSesion).performClick();
        waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, MainActivity.class);
    }

    /** The texts of the visible TextViews under v, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static boolean shows(Activity a, String text) {
        for (String t : texts(a.getWindow().getDecorView())) if (t.contains(text)) return true;
        return false;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void sees(Activity a, String text) {
        waitFor("\"" + text + "\" on " + a.getClass().getSimpleName(), () -> shows(a, text));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row of the list that shows the text. */
    static void tap(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).contains(text)) { rv.getChildAt(i).performClick(); return; }
        throw new AssertionError("No row " + text + " in " + texts(rv));
    }

    static View row(RecyclerView rv, int pos) {
        rv.scrollToPosition(pos);
        settle(100);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static Fragment current(MainBackActivity back) {
        return back.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Waits for a screen of that class whose list shows rows: at least that many in its adapter. */
    static RecyclerView list(MainBackActivity back, Class<? extends Fragment> cls, int id, int rows) {
        waitFor(cls.getSimpleName(), () -> {
            Fragment f = current(back);
            if (!cls.isInstance(f) || f.getView() == null) return false;
            RecyclerView rv = f.getView().findViewById(id);
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() >= rows && rv.getChildCount() > 0;
        });
        return current(back).getView().findViewById(id);
    }

    /** Opens the toolbar's search bar and types the word. */
    static void buscar(String palabra) {
        assertEquals(View.VISIBLE, MainBackActivity.bt_search.getVisibility());
        MainBackActivity.bt_search.performClick();
        MainBackActivity.txt_searchThis.setText(palabra);
    }
}
