/*
 * Checks MusicUtils.isUrlReachable against a local HttpServer on a random port. A 200 and a 304
 * both count as reachable. A 404 and a refused connection do not.
 */
package com.android.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class MusicUtilsTest {
    @Test
    public void urlReachableOnTwoAndThreeHundredsOnly() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.xml", exchange -> {
            // Length -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/unchanged.xml", exchange -> {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue(MusicUtils.isUrlReachable(base + "/update.xml", 2000));
            assertTrue(MusicUtils.isUrlReachable(base + "/unchanged.xml", 2000));
            // No context is registered for this path, so the server answers 404.
            assertFalse(MusicUtils.isUrlReachable(base + "/missing.xml", 2000));
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binding a socket and closing it at once yields a port with nothing listening, so the
        // request below is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(MusicUtils.isUrlReachable("http://127.0.0.1:" + closedPort + "/update.xml", 2000));
    }
}
