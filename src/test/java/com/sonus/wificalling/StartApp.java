/*
 * Starts the app under Robolectric as a manual harness. start() runs a provisioning-server double
 * on port 8641 around run() and stops it even if run() throws. run() picks the component. A
 * service is created and started once, and nothing is drawn. An activity is launched and rendered
 * to a PNG, then each explicit activity it starts is followed, up to MAX_SCREENS, with every
 * screen drawn in turn.
 */
package com.sonus.wificalling;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import provisioningserver.ProvisioningServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (not a test: surefire leaves it out unless named with -Dtest=StartApp).
 * Robolectric creates SmartChatApplication from the manifest; this launches the launcher activity, or the
 * activity or service named by -Dcomponent=..., follows the screens it opens, prints the app's log and writes
 * a PNG of each screen to target/screens/. The provisioning server's stand-in answers on 127.0.0.1:8641, where
 * the app's activation setting points; it serves no operator, so it refuses every operator trial code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Caps the screen chain so activities that keep starting one another still end the run.
     */
    private static final int MAX_SCREENS = 8;

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to standard output.
        ShadowLog.stream = System.out;
        ProvisioningServer server = new ProvisioningServer(8641);
        try {
            run();
        } finally {
            server.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a normal permission of the manifest, which a device grants at install
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH);
        System.out.println("START application " + app.getClass().getName());
        // The property must be a fully qualified class name, since it goes to Class.forName.
        // Without it, the first launcher activity the package manager resolves is used; if there
        // is none, get(0) throws.
        String name = System.getProperty("component", "");
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            name = launchers.get(0).activityInfo.name;
        }
        Class<?> cls = Class.forName(name);
        File dir = new File("target/screens");
        dir.mkdirs();
        if (Service.class.isAssignableFrom(cls)) {
            System.out.println("START service " + name);
            // Flags 0 and start id 1 deliver one start command. After the looper idles the run
            // ends, since a service has no screen.
            Robolectric.buildService(cls.asSubclass(Service.class), new Intent(app, cls)).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
            return;
        }
        Intent next = new Intent(app, cls);
        // i numbers the files, so the first screen becomes "1-<simple name>.png". The loop ends
        // when no explicit start is pending or the cap is reached.
        for (int i = 1; next != null && i <= MAX_SCREENS; i++) {
            // asSubclass throws if the followed component is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("START activity " + screen.getName());
            // visible() attaches the window, so the decor view is laid out and has a size before
            // it is drawn.
            Activity a = Robolectric.buildActivity(screen, next).setup().visible().get();
            ShadowLooper.idleMainLooper();
            write(a, new File(dir, i + "-" + screen.getSimpleName() + ".png"));
            next = shadowOf(app).getNextStartedActivity();
            // Intents without a component name no class to load, so they are skipped in favour of
            // the next one started.
            while (next != null && next.getComponent() == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private static void write(Activity a, File png) throws Exception {
        View v = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unsized screen is reported and
        // skipped.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            System.out.println("SCREEN " + png + " not drawn: the screen has no size");
            return;
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + png);
    }
}
