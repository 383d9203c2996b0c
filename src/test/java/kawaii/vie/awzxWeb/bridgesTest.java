/*
 * Runs the xhr bridge and the res reader against a local HttpServer that is started fresh for each
 * test, and checks what the server last received. xhr reports a request as script strings of the
 * form window.viek_gmCallback('r1', stage, ...), posted through a main-looper Handler. request and
 * waitFor collect those strings, idling the Robolectric main looper until a finish or error stage
 * arrives. One test evaluates the strings in Rhino next to the res/js/gm asset, so
 * GM_xmlhttpRequest reaches the Java bridge. The last test writes a userscript and reads its
 * @resource entries through res.get and res.getu.
 */
package kawaii.vie.awzxWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GM_xmlhttpRequest through xhr and the asset res/js/gm, and @resource through res. */
@RunWith(RobolectricTestRunner.class)
public class bridgesTest {
    /**
     * Eight bytes in UTF-8, which is why a full GET reports progress 8,8,true; its SHA-256 is also
     * the checksum the resource test puts in #sha256=.
     */
    private static final byte[] HELLO = "hi there".getBytes(StandardCharsets.UTF_8);
    /**
     * Served for /png; the resource test expects getu to return exactly these bytes as a
     * data:image/png URL in Base64.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', (byte) 0xff};
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Written on the server's thread and read by the test thread, hence volatile; it holds one
     * line with the method and the Content-Type, X-Req and viek-json headers (null when a header
     * is absent), then the request body.
     */
    private volatile String received;

    /**
     * A page server on 127.0.0.1: /slow answers after a second, /missing with 404, /png with PNG;
     * any other path answers "hi there".
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                received = exchange.getRequestMethod() + " "
                        + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                        + exchange.getRequestHeaders().getFirst("X-Req") + " "
                        + exchange.getRequestHeaders().getFirst("viek-json") + "\n"
                        + new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // One second is well past the 200 ms timeout that requestBranches gives /slow,
                    // so the client gives up first; the request is still recorded above.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            exchange.getResponseHeaders().add("X-test", "1");
            boolean head = exchange.getRequestMethod().equals("HEAD");
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/png") ? PNG : HELLO;
            // A HEAD reply uses length -1, which HttpServer takes as no body, so nothing is
            // written below; otherwise the length is the body size, 8 for the default reply.
            // /missing sends its 404 with the body.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls done every 10 ms and idles the main looper each round, so Handler-posted xhr callbacks
     * run on the test thread; after 10 seconds fail throws AssertionError, which ends the loop.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The stages xhr posts back for one request, up to its finish or error. */
    private static List<String> request(String url, String method, String headers, String data,
            boolean base64, int timeout) throws InterruptedException {
        List<String> stages = new ArrayList<>();
        new xhr(new Handler(Looper.getMainLooper()), stages::add)
                .request("r1", url, method, headers, data, base64, timeout);
        // Everything up to the first comma is the callback prefix, window.viek_gmCallback('r1', so
        // the wait ends when the last stage is 'finish' or 'error'; a timeout also ends in a
        // finish stage.
        waitFor(() -> !stages.isEmpty()
                && stages.get(stages.size() - 1).matches("[^,]*,'(finish|error)'.*"));
        return stages;
    }

    @Test
    public void getPostsEveryStageInOrder() throws Exception {
        List<String> stages = request(url("/page"), "GET", "{\"X-Req\":\"yes\"}", null, false, 0);
        String js = "window.viek_gmCallback('r1',";
        String text = JSONObject.quote("hi there");
        // The first six stages in order: loadstart with the URL, readyState 1, one progress of 8
        // of 8 bytes with the length known, then readyStates 2, 3 and 4.
        assertEquals(List.of(js + "'loadstart'," + JSONObject.quote(url("/page")) + ")",
                js + "'readystatechange',1)", js + "'progress',8,8,true)",
                js + "'readystatechange',2)", js + "'readystatechange',3)",
                js + "'readystatechange',4)"), stages.subList(0, 6));
        String finish = stages.get(6);
        // After success and status come the response headers as JSON text quoted inside the
        // string, which is why the check below looks for escaped quotes, then the body, the error
        // (null) and the final URL.
        assertTrue(finish, finish.startsWith(js + "'finish',true,200,"));
        assertTrue(finish, finish.endsWith("," + text + ",null," + JSONObject.quote(url("/page")) + ")"));
        assertTrue(finish, finish.contains("\\\"X-test\\\":\\\"1\\\""));
        assertEquals(7, stages.size());
        // GET sends no Content-Type and no body, and the X-Req header from the headers JSON
        // reaches the server.
        assertEquals("GET null yes null\n", received);
    }

    @Test
    public void gmAssetDeliversTheResponseToOnload() throws Exception {
        String gm;
        try (InputStream in = context.getAssets().open("res/js/gm")) {
            // As a javascript: URL the script loses its line breaks.
            gm = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("[\r\n\t]", "");
        }
        // Entered on the test thread; the posted stage scripts run when waitFor idles the main
        // looper, which is the same thread, so they use this Context.
        org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
        try {
            js.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
            Scriptable page = js.initStandardObjects();
            // window names the global scope itself, so window.viek_gmCallback in the posted
            // strings resolves to a global that the gm asset defines.
            page.put("window", page, page);
            xhr bridge = new xhr(new Handler(Looper.getMainLooper()),
                    script -> js.evaluateString(page, script, "callback", 1, null));
            ScriptableObject.putProperty(page, "viek_android",
                    org.mozilla.javascript.Context.javaToJS(bridge, page));
            js.evaluateString(page, gm, "gm", 1, null);
            js.evaluateString(page, "var got = [];"
                    + "GM_xmlhttpRequest({url: '" + url("/page") + "', method: 'post',"
                    + " headers: {'X-Req': 'gm'}, data: {a: 1},"
                    + " onreadystatechange: function (r) { got.push('state ' + r.readyState); },"
                    + " onload: function (r) { got.push(r.status + ' ' + r.responseText.trim()"
                    + " + ' ' + r.responseHeaders.indexOf('X-test: 1') + ' ' + r.finalUrl); } });",
                    "page", 1, null);
            // The asset runs a second time while the request is still open, and the wait below
            // still requires all five entries, so the pending request's handlers must survive
            // this.
            js.evaluateString(page, gm, "gm", 1, null);
            waitFor(() -> ((Number) js.evaluateString(page, "got.length", "page", 1, null)).intValue() == 5);
            // Lowercase 'post' arrives as POST, and the object data is sent as its JSON text with
            // a text/plain UTF-8 Content-Type.
            assertTrue(received, received.startsWith("POST text/plain; charset=utf-8 gm null\n{\"a\":1}"));
            Object got = js.evaluateString(page, "got.join('|')", "page", 1, null);
            // \d+ needs a non-negative index, so the headers text must contain the line X-test: 1;
            // an index of -1 would not match.
            assertTrue(got.toString(), got.toString().matches(
                    "state 1\\|state 2\\|state 3\\|state 4\\|200 hi there \\d+ " + url("/page")));
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @Test
    public void requestBranches() throws Exception {
        // A file field's value is the file name, the #文件名Vie# marker and the Base64 content; here
        // that is a.txt holding hello.
        String file = "#文件名Vie#" + Base64.getEncoder().encodeToString("hello".getBytes(StandardCharsets.UTF_8));
        request(url("/form"), "POST", "{\"viek-json\":\"1\"}",
                new JSONObject().put("name", "vie").put("file", "a.txt" + file).toString(), false, 0);
        // received begins with space-separated method and Content-Type, so POST
        // multipart/form-data; boundary=----X gives piece 2 boundary=----X, and cutting the prefix
        // leaves ----X.
        String boundary = received.split(" ")[2].substring("boundary=".length());
        assertTrue(received, received.startsWith("POST multipart/form-data; boundary=----"));
        assertTrue(received, received.contains("--" + boundary + "\r\nContent-Disposition: form-data;"
                + " name=\"name\"\r\n\r\nvie\r\n"));
        assertTrue(received, received.contains("--" + boundary + "\r\nContent-Disposition: form-data;"
                + " name=\"file\"; filename=\"a.txt\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                + "hello\r\n--" + boundary + "--\r\n"));

        List<String> head = request(url("/page"), "HEAD", "", null, false, 0);
        assertTrue(head.get(head.size() - 1), head.get(head.size() - 1).contains(",\"\",null,"));
        assertFalse(String.join("", head).contains("'progress'"));

        List<String> base64 = request(url("/page"), "GET", null, null, true, 0);
        assertTrue(base64.get(base64.size() - 1).contains(",\"aGkgdGhlcmU=\",null,"));

        String missing = request(url("/missing"), "GET", null, null, false, 0).get(6);
        assertTrue(missing, missing.startsWith("window.viek_gmCallback('r1','finish',true,404,")
                && missing.contains(",\"hi there\",null,"));

        List<String> slow = request(url("/slow"), "GET", null, null, false, 200);
        // A 200 ms limit gives a timeout stage with no arguments, then a finish with false, status
        // 0, headers {}, null text, error timeout and an empty final URL.
        assertEquals(List.of("window.viek_gmCallback('r1','timeout',)",
                "window.viek_gmCallback('r1','finish',false,0,\"{}\",null,\"timeout\",\"\")"),
                slow.subList(slow.size() - 2, slow.size()));
    }

    private void script(String project, String text) throws Exception {
        // A userscript is stored at 脚本/<project>/2 under the files directory; parent folders are
        // created first, since a fresh test app has none.
        File file = new File(context.getFilesDir(), "脚本/" + project + "/2");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void resourcesOfAUserscript() throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(HELLO));
        script("p", "// ==UserScript==\n"
                + "// @resource page " + url("/page") + "\n"
                + "// @resource checked " + url("/page") + "#sha256=" + sha + "\n"
                + "// @resource wrong " + url("/page") + "#sha256=" + sha.replace('a', 'b') + "\n"
                + "// @resource inline data:text/plain;base64,aGVsbG8=\n"
                + "// @resource escaped data:text/plain,a%20b\n"
                + "// @resource plain some value\n"
                + "// @resource image " + url("/png") + "\n"
                + "// ==/UserScript==\n");
        assertEquals("hi there", res.get(context, "p", "page"));
        assertEquals("hi there", res.get(context, "p", "checked"));
        // A checksum that does not match the fetched body gives an empty string, not null, from
        // both get and getu.
        assertEquals("", res.get(context, "p", "wrong"));
        assertEquals("hello", res.get(context, "p", "inline"));
        assertEquals("a b", res.get(context, "p", "escaped"));
        assertEquals("some value", res.get(context, "p", "plain"));
        // getu turns fetched resources into data: URLs, text/plain for /page and image/png for the
        // /png bytes, and returns data: values as written.
        assertEquals("data:text/plain;base64,aGkgdGhlcmU=", res.getu(context, "p", "page"));
        assertEquals("data:text/plain;base64,aGVsbG8=", res.getu(context, "p", "inline"));
        assertEquals("", res.getu(context, "p", "wrong"));
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(PNG),
                res.getu(context, "p", "image"));
        // null, rather than an empty string, marks an unknown resource name or a project that has
        // no script file.
        assertNull(res.get(context, "p", "missing"));
        assertNull(res.get(context, "nothing", "page"));
        assertNull(res.getu(context, "nothing", "page"));
    }
}
