/*
 * Drives the static YWPHttpURLConnection helpers against a real HTTP server on a free local port,
 * and checks that opening a URL starts a browser view. In the first test, headers, method and
 * timeouts are set on the connection before connect, the body is sent after it, and then the code,
 * message, a header and the content are read back. A second connection to the error path shows
 * that the body of a 404 answer can still be read. The server is stopped in finally, so a failed
 * assertion does not leave it bound.
 */
package com.example.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.example.sgf.MainActivity;
import com.example.sgf.SgfApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    @Rule public final SgfApp app = new SgfApp();

    @Test
    public void theEnginePostsToAServerAndReadsTheAnswerAndAnError() throws Exception {
        app.start(null);
        // Echoes the request's method, user agent and body; /missing answers 404 with a body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String echo = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The path is checked twice, once for the body and once for the status, so /missing
            // answers 404 with "gone" and every other path answers 200 with the echo.
            byte[] body = (exchange.getRequestURI().getPath().equals("/missing") ? "gone" : echo).getBytes(StandardCharsets.UTF_8);
            // X-Count is added to each answer so the test can read it as an int through
            // getResponseHeaderByKeyInt and expect 3.
            exchange.getResponseHeaders().add("X-Count", "3");
            // The exact byte count is given as the length, so the client reads a body of fixed
            // size.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpURLConnection con = YWPHttpURLConnection.createHttpURLConnection(base + "/api");
            YWPHttpURLConnection.addRequestHeader(con, "X-Token", "t1");
            YWPHttpURLConnection.setRequestMethod(con, "POST");
            YWPHttpURLConnection.setReadAndConnectTimeout(con, 5000, 5000);
            // The test expects connect to report 0; the request body is written only after this
            // call.
            assertEquals(0, YWPHttpURLConnection.connect(con));
            YWPHttpURLConnection.sendRequest(con, "a=1".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, YWPHttpURLConnection.getResponseCode(con));
            assertEquals("OK", YWPHttpURLConnection.getResponseMessage(con));
            assertEquals(3, YWPHttpURLConnection.getResponseHeaderByKeyInt(con, "X-Count"));
            // The echo joins POST, the user agent the helper reports, the X-Token value t1 and the
            // body a=1 with single spaces, so one comparison proves that method, agent, added
            // header and body all reached the server.
            assertEquals("POST " + YWPHttpURLConnection.getCustomUserAgent() + " t1 a=1",
                    new String(YWPHttpURLConnection.getResponseContent(con), StandardCharsets.UTF_8));
            YWPHttpURLConnection.disconnect(con);

            con = YWPHttpURLConnection.createHttpURLConnection(base + "/missing");
            // This connection skips the method, header and connect steps and goes straight to
            // reading.
            assertEquals(404, YWPHttpURLConnection.getResponseCode(con));
            // The content of the 404 answer is returned as the body "gone", not lost because of
            // the error status.
            assertEquals("gone", new String(YWPHttpURLConnection.getResponseContent(con), StandardCharsets.UTF_8));
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void openUrlShowsThePageInABrowser() {
        MainActivity activity = app.start(null);
        YWPHttpURLConnection.openURL("https://game.example/news");
        // The intent openURL started from the activity must be a VIEW intent carrying the same URL
        // as its data.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, Uri.parse("https://game.example/news")), List.of(intent.getAction(), intent.getData()));
    }
}
