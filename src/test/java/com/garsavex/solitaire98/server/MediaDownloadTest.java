package com.garsavex.solitaire98.server;

import static org.junit.Assert.assertTrue;

import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire98.Device;
import com.garsavex.standin.StandInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A server whose media fail until it is told otherwise, and a campaign icon address with a space:
 * the kit tries every file once, and a reload fetches the failed ones.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {

    /**
     * A path relative to the working directory, so the test must run from the directory that holds
     * stubs.
     */
    private static final Path DATA = Paths.get("stubs", "server", "data");
    private static final List<String> MEDIA = Arrays.asList("icon_mahjong.png", "icon_mines.png", "icon_hearts.png",
            "ad_portrait.png", "ad_landscape.png");
    /**
     * Written from the HTTP server's handler threads and read by the test thread, hence the
     * synchronized set.
     */
    private static final Set<String> asked = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Volatile because the test thread sets it while handler threads read it.
     */
    private static volatile boolean mediaUp;
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binds the same port as StandInServer, so this cannot run while a StandInServer is
        // listening.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.PORT), 0);
        // Inserts the extra campaign at the head of the "natives" array. Its icon address, which
        // is no valid URL, then comes before the other campaigns' files.
        server.createContext("/api/v2/campaigns/placements", exchange -> send(exchange, 200, new String(
                Files.readAllBytes(DATA.resolve("placements.json")), StandardCharsets.UTF_8).replace("\"natives\": [",
                "\"natives\": [{\"title\": \"Spaced\", \"icon\": \"http://127.0.0.1:8398/media/icon spaced.png\","
                        + " \"placements\": [{\"id\": 14, \"type\": \"homescreen\"}]},").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/media/", exchange -> {
            // Only the last path segment is kept. A request for /media/icon_hearts.png maps to
            // data/media/icon_hearts.png, and any folders in the request path are dropped.
            Path media = DATA.resolve("media").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
            // The name is recorded before answering, so failed requests count as tried.
            asked.add(media.getFileName().toString());
            send(exchange, mediaUp ? 200 : 404, mediaUp ? Files.readAllBytes(media) : new byte[0]);
        });
        // Any other path gets 404 with no body.
        server.createContext("/", exchange -> send(exchange, 404, new byte[0]));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpExchange takes -1 for no body; 0 would mean a chunked body of any length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void everyFileIsTriedOnceAndAReloadFetchesTheFailedOnes() throws Exception {
        assertTrue(Device.waitFor(() -> GPCPKit.shared.checkInit()));
        // containsAll only needs each name asked for at least once.
        assertTrue("the files past the address that is no URL are tried too", Device.waitFor(() -> asked.containsAll(MEDIA)));

        // mediaUp is set before the reload, so the refetch sees 200 answers.
        mediaUp = true;
        GPCPKit.reload();
        assertTrue(Device.waitFor(() -> MEDIA.stream().allMatch(name ->
                WithStandInServer.downloaded(RuntimeEnvironment.getApplication().getFilesDir(), name))));
    }
}
