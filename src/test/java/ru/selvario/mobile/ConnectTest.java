package ru.selvario.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The connect dialog against a small server on MainActivity's local address, answering from answers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static final String LOCAL = "http://127.0.0.1:8247";
    /**
     * COMPATIBLE has no closing brace, so tests can append extra fields before "}". COMPATIBLE +
     * "}" is the smallest config the tests see accepted.
     */
    private static final String COMPATIBLE = "{\"scope\": \"russia\", \"issuer_key\": \"k\"";
    private static final String ID = "65a1f0c2e4b0a1b2c3d4e5f6";
    // A path's body; one that starts with "/" answers with a redirect there instead.
    private final Map<String, String> answers = new HashMap<>();
    private HttpServer server;
    private MainActivity activity;

    @Before public void start() throws IOException {
        // The fixed port must match LOCAL. It must also be free, and stop releases it after every
        // test so the next start can bind again.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8247), 0);
        server.createContext("/", exchange -> {
            String body = answers.get(exchange.getRequestURI().getPath());
            // A body starting with "/" is sent as a 302 with that path in Location and no body. A
            // path missing from answers gets a 404.
            boolean moved = body != null && body.startsWith("/");
            if (moved) exchange.getResponseHeaders().set("Location", body);
            byte[] data = body == null || moved ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows; 0 would mean chunked, so empty
            // replies must use -1.
            exchange.sendResponseHeaders(body == null ? 404 : moved ? 302 : 200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        // The activity is built only after the server is listening, so no connect check can run
        // before the server answers.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }
    @After public void stop() { server.stop(0); }

    /**
     * Returns the activity the check starts, or null when it showed a message instead; message
     * then reads that message.
     */
    private Intent connect(String link, String config, String text) throws InterruptedException {
        answers.put("/api/config", config);
        Launch.tap(activity, link);
        Launch.connect(activity, text);
        return shadowOf(activity).getNextStartedActivity();
    }
    private static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }
    private static String request(String id, String canonical, String brand, String model) {
        return "{\"id\": \"" + id + "\", \"canonical\": " + canonical + ", \"spec\": {\"brand\": \"" + brand + "\", \"model\": \"" + model + "\"}}";
    }
    // A compatible config of exactly size bytes.
    private static String padded(int size) {
        String head = COMPATIBLE + ", \"pad\": \"";
        // The head and the closing quote and brace are all ASCII, so characters equal bytes. For
        // example, padded(65536) adds 65536 - head.length() - 2 x's and comes out at exactly 65536
        // bytes. The test below accepts that size and refuses 65537.
        return head + "x".repeat(size - head.length() - 2) + "\"}";
    }
    private String dena(String... items) throws InterruptedException {
        answers.put("/api/requests", "{\"items\": [" + String.join(",", items) + "]}");
        // Calls getDataString directly, so a check that opens nothing fails the test with a
        // NullPointerException rather than an assertion.
        return connect("odapp://connect/dena-plus", COMPATIBLE + "}", LOCAL).getDataString();
    }

    @Test public void compatibleServerOpensInACustomTabAndIsRemembered() throws Exception {
        Launch.tap(activity, "odapp://connect");
        assertEquals("https://server.example", Launch.field().getText().toString());
        answers.put("/api/config", COMPATIBLE + "}");
        Launch.connect(activity, LOCAL + "/");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(LOCAL + "/", intent.getDataString());
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
        Launch.tap(activity, "odapp://connect");
        assertEquals(LOCAL, Launch.field().getText().toString());
    }

    /**
     * The first list has only one request with a null canonical, and its #r/ID page opens. In the
     * second list both canonicals are null, so the catalog opens. The third list has a single
     * request, but its id in upper case is not taken, and the catalog opens.
     */
    @Test public void denaPlusOpensItsSingleUnmatchedRequestElseTheCatalog() throws Exception {
        String catalog = LOCAL + "/#catalog/dena-plus";
        assertEquals(LOCAL + "/#r/" + ID, dena(request(ID, "null", "IKCO", "Dena+"),
                request("65a1f0c2e4b0a1b2c3d4e5f7", "\"ikco-dena-plus\"", "Iran Khodro", "Dena Plus")));
        assertEquals(catalog, dena(request(ID, "null", "IKCO", "Dena+"),
                request("65a1f0c2e4b0a1b2c3d4e5f7", "null", " iran khodro ", "DENA PLUS")));
        assertEquals(catalog, dena(request(ID.toUpperCase(), "null", "IKCO", "Dena+")));
    }

    @Test public void guestExampleNeedsTheExpertDemoFlag() throws Exception {
        assertEquals(LOCAL + "/#demo", connect("odapp://connect/demo", COMPATIBLE + ", \"expert_demo\": true}", LOCAL).getDataString());
        // Without expert_demo the demo link opens nothing and explains itself with a message.
        assertNull(connect("odapp://connect/demo", COMPATIBLE + "}", LOCAL));
        assertTrue(message().contains("предыдущая версия"));
    }

    @Test public void badAddressesAndServersOpenNothing() throws Exception {
        // The empty address, a plain-http host other than LOCAL, and an https address with a path
        // are all refused before any request.
        for (String address : new String[] {"", "http://example.com", "https://server.example/path"}) {
            assertNull(connect("odapp://connect", COMPATIBLE + "}", address));
            assertTrue(address, message().startsWith("Укажите HTTPS-адрес"));
        }
        // /moved serves a valid config, so the refusal of the "/moved" config below comes from the
        // redirect itself, not from what it points to.
        answers.put("/moved", COMPATIBLE + "}");
        assertEquals(LOCAL + "/", connect("odapp://connect", padded(65536), LOCAL).getDataString());
        // Refused configs: a scope other than russia, a missing issuer_key, a redirect, and a body
        // one byte over 65536.
        for (String config : new String[] {"{\"scope\": \"world\", \"issuer_key\": \"k\"}", "{\"scope\": \"russia\"}", "/moved", padded(65537)}) {
            assertNull(connect("odapp://connect", config, LOCAL));
            assertTrue(message().startsWith("Стенд не отвечает"));
        }
    }
}
