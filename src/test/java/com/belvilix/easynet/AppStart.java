package com.belvilix.easynet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belvilix.easynet.activity.SplashActivity;
import com.belvilix.easynet.backend.BackendServer;
import com.belvilix.easynet.service.WifiRemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: starts the back-end replacement on this machine, launches
 * SplashActivity in Robolectric, follows the screens it opens, prints the screen reached and
 * writes a PNG of each screen on the way to target/screen-N-Name.png. Not part of the test run (its name matches no test
 * pattern); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(0);
        server.start();
        String base = "http://127.0.0.1:" + server.getPort();
        // Every address the app reaches is a setting: all point at this machine.
        System.setProperty("easynet.server", base);
        System.setProperty("update.sdk.url", base + "/update.json");
        System.setProperty("easynet.dns.domains", "localhost,localhost,localhost");
        System.setProperty("easynet.check.dns.host", "localhost");
        System.setProperty("easynet.check.dns.expected", "127.0.0.1");
        System.setProperty("easynet.check.https.url", "https://127.0.0.1:" + server.getPort() + "/");
        try {
            // ApplicationEx starts the background service; Robolectric records the start, so it is built here.
            Robolectric.buildService(WifiRemoteService.class).create();
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (int hop = 1; ; hop++) {
                ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
                String name = screen.getClass().getSimpleName();
                System.out.println("Screen " + hop + ": " + name + ", drawn to "
                        + draw(screen.getWindow().getDecorView(), new File("target/screen-" + hop + "-" + name + ".png")));
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next == null || next.getComponent() == null || hop == 5) {
                    System.out.println("Screen reached: " + screen.getClass().getName());
                    break;
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
        } finally {
            server.stop();
        }
    }

    private static String draw(View view, File file) throws Exception {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file.getPath();
    }
}
