package com.velbedex.panialex.mentorias;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches SplashActivity against the backend replacement, lets
 * the first screen settle, writes target/start.png and prints the texts on it. Not a test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {
    @Test
    public void start() throws Exception {
        SplashActivity splash = launchSplash();
        waitFor("the first screen", () -> splash.getSupportFragmentManager().findFragmentById(R.id.splash_container) != null);
        settle(1000);
        View screen = splash.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + splash.getSupportFragmentManager().findFragmentById(R.id.splash_container).getClass().getSimpleName());
        for (String text : texts(screen)) System.out.println("  " + text);
    }
}
