/*
 * Runs InfoRequest against three kinds of failure and checks the listener's calls: a port with
 * nothing listening should report -1, an empty or ftp URL -2, and a local server answering 404 -3.
 * In each case onError must come first, then onResult with a null tail; assertError records both
 * calls in order and waits on a latch that only onResult opens.
 */
package com.gartatix.islamicmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The error code an InfoRequest reports before its result, for each way of failing.
 */
public class InfoRequestTest {

    @Test
    public void eachFailureReportsItsCodeThenANullTail() throws Exception {
        // Binding to port 0 takes a free port, and closing it at once leaves an address with
        // nothing listening.
        final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        assertError(-1, "http://127.0.0.1:" + closed.getLocalPort() + "/track.mp3");
        assertError(-2, "");
        assertError(-2, "ftp://127.0.0.1/track.mp3");

        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            assertError(-3, "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Runs a request and checks the listener got that one error code, then a result with no tail.
     */
    private static void assertError(int code, String url) throws Exception {
        // Holds the error code as a boxed Integer and then the tail, so the checks below compare
        // them as objects.
        final List<Object> calls = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        new InfoRequest(url, new InfoRequest.ResultListener() {
            @Override
            public void onResult(InfoResult result) {
                calls.add(result.tail);
                done.countDown();
            }

            @Override
            public void onError(String error, int errorCode) {
                calls.add(errorCode);
            }
        }).start();
        assertTrue(url, done.await(10, TimeUnit.SECONDS));
        assertEquals(url, 2, calls.size());
        assertEquals(url, code, calls.get(0));
        assertNull(url, calls.get(1));
    }
}
