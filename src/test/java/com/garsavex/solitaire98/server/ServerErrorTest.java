package com.garsavex.solitaire98.server;

import static org.junit.Assert.assertTrue;

import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire98.Device;
import com.garsavex.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;

/**
 * A server that answers every request with an error status and an empty body.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerErrorTest {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", StandInServer.PORT), 0);
        server.createContext("/", exchange -> {
            // -1 tells HttpExchange that no body follows; close() then ends the exchange.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void anErrorWithAnEmptyBodyIsLoggedWithItsStatusAndTheKitGoesOn() throws Exception {
        assertTrue(Device.waitFor(() -> GPCPKit.shared.checkInit()));
        // Only the message prefix is compared, so text after the status is free to change.
        assertTrue(ShadowLog.getLogsForTag("GPCPKit").stream()
                .anyMatch(log -> log.msg.startsWith("Failed to fetch config JSON-503")));
    }
}
