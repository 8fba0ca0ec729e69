package com.garsavex.solitaire98;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garsavex.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;

/**
 * Starts the app the way a device does, Robolectric being the device: the manifest's launcher
 * activity, then each activity it starts, with a PNG of every screen under target/screens/. The
 * stand-in server answers the app's requests unless one already runs, and billing binds to its
 * stand-in. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Null when another server was already listening, so stopServer leaves that one running.
     */
    private static StandInServer server;

    /** Before the app starts, so that its first requests are answered. */
    @BeforeClass
    public static void startServer() throws Exception {
        try {
            server = new StandInServer().start();
        } catch (BindException alreadyRunning) {
            System.out.println("Using the stand-in server already running");
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void start() throws Exception {
        Device.handBillingStandIn();
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest has no launcher activity; the loop then never runs and no screen
        // is written.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        File screens = new File("target/screens");
        // The result is ignored: when the folder already exists the later writes simply go into
        // it.
        screens.mkdirs();
        // Stops at the first activity that starts nothing, or after ten screens, which also ends a
        // cycle of activities opening each other.
        for (int n = 1; intent != null && n <= 10; n++) {
            // The intent names its activity only by class name, so the class is loaded by
            // reflection; asSubclass throws ClassCastException if it is no Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The screen settles for up to four seconds, less when it opens the next one first.
            final long settled = System.currentTimeMillis() + 4000;
            // Ends before four seconds only when the activity is finishing and has already started
            // its successor, which the loop then follows.
            Device.waitFor(() -> System.currentTimeMillis() > settled
                    || activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null);
            View screen = activity.getWindow().getDecorView();
            // A decor view with no size yet cannot back a bitmap, since createBitmap rejects zero
            // sizes, so that screen is skipped but its next activity is still followed.
            if (screen.getWidth() > 0 && screen.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                // The step number leads the name, so the files sort in the order the screens
                // opened, as n-SimpleName.png.
                File file = new File(screens, n + "-" + type.getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Screen: " + file);
            }
            // Unlike the peek above, this also takes the intent off the started queue, so each
            // started activity is followed once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
