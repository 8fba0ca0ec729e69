package com.garsavex.solitaire98.server;

import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire98.Device;
import com.garsavex.solitaire98.SolitaireApplication;
import com.garsavex.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Test helper: the stand-in server runs from before the app starts, so that its first requests
 * are answered, to the end of the test class.
 */
public abstract class WithStandInServer {

    /**
     * Static, so subclasses can swap in a new server and stopServer still stops the one running
     * last.
     */
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Waits for the remote config, which lets ads show from the first game on. */
    public static boolean configReady() throws Exception {
        final SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();
        // The offline profile holds 2, so 0 shows the server's config has been applied.
        return Device.waitFor(() -> app.getConfigManager().getProfile().getJSONObject("Ads").getJSONObject("default")
                .getInt("min_played") == 0);
    }

    /** Waits for the remote config and for the kit, ready with its media downloaded. */
    protected static boolean promotionsReady() throws Exception {
        final SolitaireApplication app = (SolitaireApplication) RuntimeEnvironment.getApplication();
        // ad_portrait.png is the only file checked; other media may still be downloading when this
        // returns true.
        return configReady() && Device.waitFor(() -> GPCPKit.shared.checkInit() && downloaded(app.getFilesDir(), "ad_portrait.png"));
    }

    protected static boolean downloaded(File dir, String name) {
        // listFiles gives null for a path that is not a readable directory; that is treated as
        // empty.
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            // && binds tighter than ||: a match by name, or a match found inside a subdirectory.
            // The search goes to any depth.
            if (file.getName().equals(name) || file.isDirectory() && downloaded(file, name)) return true;
        }
        return false;
    }
}
