package com.ksu.gameday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The start command: mvn -q test -Dtest=Launcher -Dcalls=FILE. Launches MainActivity and, for each
 * line of FILE, does the page's part: "Service action [json args]" is a cordova.exec call, whose
 * results Cordova queues for the page are printed; an activity it starts is started and saved as a
 * screenshot under target/screenshots/. "link URI" opens the app with that link, as Android does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        // A device has an id (Robolectric leaves it unset).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        int n = 0;
        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
            String[] call = line.trim().split(" ", 3);
            if (call[0].isEmpty() || call[0].startsWith("#")) continue;
            System.out.println("> " + line);
            if (call[0].equals("link")) {
                host.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(call[1])));
                continue;
            }
            shadowOf(host.get()).clearNextStartedActivities(); // e.g. the last screen's permission request
            for (String result : exec(host.get(), call[0], call[1], call.length > 2 ? call[2] : "[]")) {
                System.out.println("  result: " + result);
            }
            Intent started = shadowOf(host.get()).getNextStartedActivity();
            if (started == null) continue;
            System.out.println("  started: " + started.getComponent().getClassName() + " " + Objects.toString(started.getExtras(), ""));
            Activity screen = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            File png = new File("target/screenshots", String.format("%02d-%s-%s.png", ++n, call[0], call[1]));
            png.getParentFile().mkdirs();
            View decor = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  screenshot: " + png);
        }
    }

    /**
     * cordova.exec(service, action, args) through the host's PluginManager, as the page calls it;
     * returns the results then queued for the page in Cordova's encoding, e.g.
     * "S01 Deeplinks.getDeeplink sgame/7" (status 1 OK; "F08 ... sJSON error" for a JSON exception).
     */
    static List<String> exec(CordovaActivity host, String service, String action, String args) throws Exception {
        CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(host);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue)
                field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(appView);
        queue.setBridgeMode(0); // the page's polling mode: results wait in the queue
        appView.getPluginManager().exec(service, action, service + "." + action, args);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> results = new ArrayList<>();
        for (String packed; (packed = queue.popAndEncode(false)) != null; ) {
            for (int i = 0; i < packed.length(); ) {
                int space = packed.indexOf(' ', i);
                int end = space + 1 + Integer.parseInt(packed.substring(i, space));
                results.add(packed.substring(space + 1, end));
                i = end;
            }
        }
        return results;
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
