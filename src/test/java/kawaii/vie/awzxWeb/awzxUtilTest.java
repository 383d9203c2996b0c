/*
 * Tests the helpers that wrap a WebView's page, browser and download clients. Before each test,
 * the WebView is given three recording callbacks that note every call's name and arguments in two
 * parallel lists. Tests then feed the wrapped clients through Robolectric's shadow and check what
 * reaches the callbacks, as well as what the wrappers do by themselves. The wrappers' own actions
 * include injecting the bundled script, applying the settings files sz/nossl and sz/noWebGps, and
 * running the full-screen video view.
 */
package kawaii.vie.awzxWeb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class awzxUtilTest {
    /** A self-signed certificate for CN=test.example with serial number 1234ABCD. */
    private static final String CERT = "MIIBczCCARmgAwIBAgIEEjSrzTAKBggqhkjOPQQDAjAXMRUwEwYDVQQDDAx0ZXN0LmV4YW1wbGUwHhcNMjYxMjE2MTU0NjQzWhcNMzYxMjEzMTU0NjQzWjAXMRUwEwYDVQQDDAx0ZXN0LmV4YW1wbGUwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASK07xxd7UTJyj0AtQR8cqfw7mHMbRPaLoqZ+OSmjK3Vsk3KbqSf+F6QYg+NJdXdQ+QebmrZYKiGDR2alZ7nUDOo1MwUTAdBgNVHQ4EFgQUNB+XqZnflfQ/aZSxxcr5/WBRXBkwHwYDVR0jBBgwFoAUNB+XqZnflfQ/aZSxxcr5/WBRXBkwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiAvXqN4TAU5PKgytiDo57MJynF3RgCXTzXI8Je+IgE0nwIhAJFebrzTOrT2+m3gBpb9yeDcsgwIUAnSfaN733j9gdGg";

    /**
     * calls and callArgs grow together, so the same index gives a call's name and its arguments.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> callArgs = new ArrayList<>();
    /**
     * Three sizes, so each bitmap is distinct; icons are checked by identity against these.
     */
    private final Bitmap lock = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    private final Bitmap unlock = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    private final Bitmap rotate = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
    private Activity activity;
    private WebView web;

    /** The main screen's part: its WebView with the three callbacks, here recording each call. */
    @Before
    public void openBrowser() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        web = new WebView(activity);
        activity.setContentView(web);
        // init must come before setWebChromeClient, since the video controls use these bitmaps.
        awzxUtil.init(lock, unlock, rotate);
        awzxUtil.setWebChromeClient(activity, web, record(awzxChromeClient.class));
        awzxUtil.setWebViewClient(web, record(awzxWebClient.class));
        awzxUtil.setWebDownloadClient(web, record(awzxDownClient.class));
    }

    private <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    callArgs.add(args);
                    return null;
                }));
    }

    /**
     * Arguments of the latest call with that name; fails the test when there was none.
     */
    private Object[] last(String call) {
        int i = calls.lastIndexOf(call);
        assertTrue(call + " not called", i >= 0);
        return callArgs.get(i);
    }

    private WebViewClient page() {
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient browser() {
        return shadowOf(web).getWebChromeClient();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static WebResourceRequest request(String url, String method, boolean mainFrame) {
        // Methods not in this map answer null through the proxy below.
        Map<String, Object> answers = Map.of("getUrl", Uri.parse(url), "getMethod", method,
                "isForMainFrame", mainFrame, "isRedirect", false, "hasGesture", true,
                "getRequestHeaders", Map.of("Accept", "text/html"));
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> answers.get(m.getName()));
    }

    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() {
                return code;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }

    @Test
    public void pageEventsInjectTheGmScriptAndReachTheCallback() throws Exception {
        String gm;
        try (InputStream in = activity.getAssets().open("res/js/gm")) {
            gm = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        page().onPageStarted(web, "https://example.org/", null);
        assertArrayEquals(new Object[] {web, "https://example.org/", null}, last("onPageStarted"));
        // This loadUrl is queued before the idle, yet the last load afterwards is the script. So
        // the start event posts the injection to run after whatever the page loads.
        web.loadUrl("https://example.org/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:" + gm, shadowOf(web).getLastLoadedUrl());
        // Same check for the finish event: the injection posted there runs after this load.
        web.loadUrl("https://example.org/");
        page().onPageFinished(web, "https://example.org/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:" + gm, shadowOf(web).getLastLoadedUrl());
        assertEquals("https://example.org/", last("onPageFinished")[1]);

        for (String[] load : new String[][] {{"https://x.org/a.CSS", "style"},
                {"https://x.org/a.js?v=1", "script"}, {"https://x.org/p.webp", "image"},
                {"https://x.org/page?f=a.txt", "other"}}) {
            page().onLoadResource(web, load[0]);
            String resource = (String) last("onLoadResource")[1];
            // Reported as HH:MM:SS#kind#url.
            assertTrue(resource, resource.matches(
                    "\\d\\d:\\d\\d:\\d\\d#" + load[1] + "#" + Pattern.quote(load[0])));
        }

        // A main-frame GET is taken over, and the callback gets a text listing the method, the
        // header count, each header and whether the user started it.
        assertTrue(page().shouldOverrideUrlLoading(web, request("https://x.org/next", "GET", true)));
        assertEquals("https://x.org/next", last("shouldOverrideUrlLoading")[1]);
        assertEquals("请求方法: GET\n请求头数量: 1\n请求头-Accept: text/html\n是否来自用户: 是\n",
                last("shouldOverrideUrlLoading")[2]);
        // A POST is left to the WebView.
        assertFalse(page().shouldOverrideUrlLoading(web, request("https://x.org/f", "POST", true)));
        int sdk = Build.VERSION.SDK_INT;
        // Forces the SDK check into its older branch; it is restored in finally so later tests see
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        try {
            page().shouldOverrideUrlLoading(web, request("https://x.org/24", "GET", true));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("https://x.org/24", last("shouldOverrideUrlLoading")[1]);

        // A main-frame error is reported once as a page error, with the request described without
        // its header values split out.
        page().onReceivedError(web, request("https://x.org/", "GET", true), error(-2, "no host"));
        assertArrayEquals(new Object[] {web, -2, "no host", "https://x.org/",
                "请求方法: GET\n是否为重定向: 否\n请求头数量: 1\n请求头-Accept: text/html", "false"},
                last("onReceivedErrorPage"));
        // A sub-resource error goes to onReceivedErrorUrl instead, with the failing URL fourth.
        page().onReceivedError(web, request("https://x.org/a.js", "GET", false), error(-6, "refused"));
        assertEquals("https://x.org/a.js", last("onReceivedErrorUrl")[3]);
        assertEquals(1, calls.stream().filter("onReceivedErrorPage"::equals).count());
    }

    @Test
    public void sslErrorsFollowTheNosslSetting() throws Exception {
        // Decodes the Base64 DER text into an X.509 certificate, so the wrapper can read real
        // issuer and serial fields.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x509),
                "https://bad.example/");
        List<String> handled = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() {
                handled.add("proceed");
            }

            public void cancel() {
                handled.add("cancel");
            }
        };
        String reason = "证书不受信任（SSL_UNTRUSTED）";

        // Without a nossl file, the decision is left to the callback: it gets the error and a
        // reason text, and the handler is not touched.
        page().onReceivedSslError(web, handler, error);
        Object[] asked = last("onReceivedSslError");
        assertEquals(List.of(web, handler, "https://bad.example/", SslError.SSL_UNTRUSTED, reason),
                List.of(asked).subList(0, 5));
        String details = (String) asked[5];
        assertTrue(details, details.startsWith("颁发者：\nCN=test.example\n\n颁发对象：\nCN=test.example"));
        // The serial is printed as 32 hex digits, so 1234ABCD is padded with 24 zeros.
        assertTrue(details, details.contains("序列号：\n0000000000000000000000001234ABCD\n"));
        assertEquals(List.of(), handled);

        // A rule naming this reason with the 拒绝 prefix cancels at once and only reports the
        // cancel.
        write("sz/nossl", "拒绝" + reason);
        page().onReceivedSslError(web, handler, error);
        assertEquals(List.of("cancel"), handled);
        assertArrayEquals(new Object[] {web, "https://bad.example/", reason},
                last("onReceivedSslErrorCancel"));

        // With the 允许 prefix it proceeds silently; the callback was asked only on the first error.
        write("sz/nossl", "允许" + reason);
        page().onReceivedSslError(web, handler, error);
        assertEquals(List.of("cancel", "proceed"), handled);
        assertEquals(1, calls.stream().filter("onReceivedSslError"::equals).count());
    }

    @Test
    public void browserEventsReachTheCallback() throws Exception {
        // 1536 bytes requested shows as 1.5 KiB and 512 as 512 B, and the allowed total is their
        // sum, 2048 bytes, shown as 2 KiB.
        browser().onReachedMaxAppCacheSize(1536, 512, null);
        assertEquals("请注意，当前网页缓存已达上限，请求扩容\n申请增加的配额: 1.5 KiB\n当前配额: 512 B\n"
                + "允许增加后的配额: 2 KiB", last("onReachedMaxAppCacheSize")[3]);
        browser().onExceededDatabaseQuota("https://x.org/", "db", 5L << 20, 1024, 3L << 30, null);
        String purpose = (String) last("onExceededDatabaseQuota")[6];
        assertTrue(purpose, purpose.contains("申请增加的配额: 1024 B\n当前数据库配额: 5 MiB\n总数据库配额: 3 GiB"));

        List<String> geolocation = new ArrayList<>();
        GeolocationPermissions.Callback answer = (origin, allow, retain) -> geolocation.add(origin + allow);
        // Without noWebGps the prompt and its callback are passed on unanswered.
        browser().onGeolocationPermissionsShowPrompt("https://x.org", answer);
        assertSame(answer, last("onGeolocationPermissionsShowPrompt")[1]);
        write("sz/noWebGps", "true");
        // With noWebGps set to true the wrapper denies at once and does not ask the callback, so
        // its last prompt stays the first origin.
        browser().onGeolocationPermissionsShowPrompt("https://y.org", answer);
        assertEquals(List.of("https://y.orgfalse"), geolocation);
        assertEquals("https://x.org", last("onGeolocationPermissionsShowPrompt")[0]);

        browser().onConsoleMessage(new ConsoleMessage("hi", "https://x.org/a.js", 7,
                ConsoleMessage.MessageLevel.WARNING));
        assertArrayEquals(new Object[] {"hi", 7, "https://x.org/a.js", "WARNING"},
                last("onConsoleMessage"));

        // No poster is supplied until files/diy/video.png exists.
        assertNull(browser().getDefaultVideoPoster());
        new File(activity.getFilesDir(), "diy").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "diy/video.png"))) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(browser().getDefaultVideoPoster());

        assertTrue(shadowOf(web).getJavascriptInterface("viek_android") instanceof xhr);
        assertNotNull(shadowOf(web).getJavascriptInterface("viek_res"));
    }

    private static Bitmap icon(ViewGroup button) {
        ViewGroup content = (ViewGroup) button.getChildAt(0);
        return ((BitmapDrawable) ((ImageView) content.getChildAt(0)).getDrawable()).getBitmap();
    }

    private static boolean touch(View view) {
        // A single ACTION_DOWN at (1, 1) returns whether any view took the touch.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void fullScreenVideoShowsControlsAndIsVideoStateLeavesIt() {
        View movie = new View(activity);
        List<String> hidden = new ArrayList<>();
        browser().onShowCustomView(movie, () -> hidden.add("hidden"));
        // The third argument is the helper's own full-screen container.
        assertSame(awzxUtil.video, last("onShowCustomView")[2]);
        assertEquals(View.GONE, web.getVisibility());
        ViewGroup screen = (ViewGroup) movie.getParent();
        assertSame(activity.getWindow().getDecorView(), screen.getParent());
        // The full-screen container holds the movie, then a touch overlay, then the button column.
        View overlay = screen.getChildAt(1);
        ViewGroup buttons = (ViewGroup) screen.getChildAt(2);
        ViewGroup lockButton = (ViewGroup) buttons.getChildAt(0);
        assertSame(lock, icon(lockButton));
        assertSame(rotate, icon((ViewGroup) buttons.getChildAt(1)));
        // Before locking, the overlay lets touches pass through.
        assertFalse(touch(overlay));

        // Locking swaps the icon to unlock and makes the overlay catch every touch.
        lockButton.getChildAt(0).performClick();
        assertSame(unlock, icon(lockButton));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(touch(overlay));
        // The rotate button switches the requested orientation from landscape to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The first call leaves full screen: the WebView is shown again, the container hidden, the
        // movie detached and the hide callback run. The second call finds nothing to leave.
        assertTrue(awzxUtil.isVideoState());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, screen.getVisibility());
        assertNull(movie.getParent());
        assertEquals(List.of("hidden"), hidden);
        assertFalse(awzxUtil.isVideoState());
    }

    @Test
    public void downloadsReachTheDownClient() {
        // The download wrapper passes all five values through unchanged.
        shadowOf(web).getDownloadListener().onDownloadStart("https://x.org/f.zip", "UA",
                "attachment", "application/zip", 42L);
        assertArrayEquals(new Object[] {"https://x.org/f.zip", "UA", "attachment", "application/zip",
                42L}, last("onDownloadStart"));
    }
}
