/*
 * Drives the app's Android-facing classes from the command line inside a Robolectric sandbox. main
 * runs this class as a single JUnit test. launch picks a mode from the first argument, and each
 * mode builds activities, services or views and feeds them the intents and events that the system
 * or a browser engine would. It then prints what comes back. Results are read from files under the
 * app's files directory and external storage, from the static holders m and awzxUtil, and from
 * Robolectric shadows. For this reason the modes idle the main looper before reading anything that
 * is posted as a task.
 */
package kawaii.vie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Presentation;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iapp.app.run.mian;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kawaii.vie.awzxWeb.awzxChromeClient;
import kawaii.vie.awzxWeb.awzxDownClient;
import kawaii.vie.awzxWeb.awzxUtil;
import kawaii.vie.awzxWeb.awzxWebClient;
import kawaii.vie.awzxWeb.xhr;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does Android's part for the app, with Robolectric playing Android; no test. Run as
 * {@code example/run MODE ARGS...}:
 * <ul>
 * <li>{@code open LINK|PATH|WORDS...}: a link or file path as a VIEW intent, words as SEND
 * text/plain, delivered to {@code start}; then the screen it hands over to, then the same intent
 * again while that screen lives.</li>
 * <li>{@code wall [url=PAGE] [js=SCRIPT] [back=#COLOUR] [mask=#COLOUR]}: writes those
 * {@code files/sz/wall_*} settings as the main screen would, binds {@code setWeb}, hands its
 * engine a surface and prints what it shows; then picks the wallpaper.</li>
 * <li>{@code tree}: puts a {@code FileAwzxView} over external storage holding a few folders and
 * files into an activity, as the main screen does, clicks folders, sorts, highlights and turns on
 * night mode, printing the rows after each step.</li>
 * <li>{@code browser}: an activity with a WebView and the {@code awzxUtil} callbacks, as the
 * main screen sets them up, printing what they get; then, doing the browser engine's part, it
 * feeds the wrapped clients page, resource, link, SSL, console, quota, download and full-screen
 * video events. As a page script would, it then calls the registered bridges: {@code
 * viek_android.request} against a small server on 127.0.0.1, and {@code viek_res.get} and {@code
 * gurl} on a userscript it writes.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // a tall screen, so that every row of the tree is laid out
public class Launch {
    public static void main(String[] args) {
        // The sandbox loads this class anew, so the arguments cross over as a system property.
        System.setProperty("launch.args", String.join("\n", args));
        // Runs every @Test in this class, which here means only launch.
        Result result = new JUnitCore().run(Launch.class);
        // Prints each failure's stack trace, because JUnitCore otherwise reports failures
        // silently.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits 0 only when the test passed, so the run script can tell success from failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Read once per test instance, after the sandbox exists; the modes use it to reach the files
     * directory and the started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launch() throws Exception {
        // Joining with newlines and splitting here rebuilds the array. With no arguments the join
        // is "", the split yields [""], and the switch falls to default.
        String[] args = System.getProperty("launch.args").split("\n");
        // The arguments after the mode word; this is an empty array when only the mode is given.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
            case "open":
                open(rest);
                break;
            case "wall":
                wall(rest);
                break;
            case "tree":
                tree();
                break;
            case "browser":
                browser();
                break;
            default:
                // Unknown or missing modes fail the test, so main exits 1 with this message in the
                // trace.
                throw new IllegalArgumentException("modes: open, wall, tree, browser");
        }
    }

    private void open(String[] input) {
        // Several words are joined with single spaces into one shared text.
        String text = String.join(" ", input);
        Intent intent;
        // A single argument that starts with a slash is taken as a file. For example,
        // /sdcard/a.txt gives a file URI with the MIME type that MimeTypeMap maps the extension
        // txt to.
        if (input.length == 1 && text.startsWith("/")) {
            File file = new File(text);
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        } else if (input.length == 1 && text.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
        } else {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
        }
        System.out.println("delivered to kawaii.vie.start: " + intent);
        // Only create runs, which is enough for start to read the intent, write its files and
        // start the next screen.
        Robolectric.buildActivity(start.class, intent).create();
        // Shows what start stored. mk.readFile prints an empty value when the file is missing.
        print("files/zhu/yt2", "zhu/yt2");
        print("files/zhu/url2", "zhu/url2");
        // getNextStartedActivity removes the intent from Robolectric's queue, so the later call at
        // 148 sees only what the second delivery starts.
        Intent handed = shadowOf(app).getNextStartedActivity();
        System.out.println("handed over: component=" + handed.getComponent().flattenToShortString()
                + " action=" + handed.getAction() + " data=" + handed.getData()
                + " type=" + handed.getType() + " flags=0x" + Integer.toHexString(handed.getFlags()));

        // Creating the main screen with the intent it was handed is what lets it register itself
        // through m.set, so m.get() is no longer null afterwards.
        Robolectric.buildActivity(mian.class, handed).create();
        System.out.println("main screen started; m.get() = " + m.get());
        // Delivers the same intent again while the main screen is alive. The output shows whether
        // start opens a new screen or starts nothing.
        Robolectric.buildActivity(start.class, intent).create();
        Intent again = shadowOf(app).getNextStartedActivity();
        System.out.println("second intent: " + (again == null
                ? "nothing started, the main screen's task (id " + m.get().getTaskId()
                        + ") is brought to front"
                : "started " + again));
    }

    /**
     * Each setting splits at its first '=' only, so js=a=b writes "a=b" into files/sz/wall_js. A
     * setting with no '=' has no second part and ends the run with an index error.
     */
    private void wall(String[] settings) throws Exception {
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            File file = new File(app.getFilesDir(), "sz/wall_" + pair[0]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pair[1].getBytes(StandardCharsets.UTF_8));
        }
        // setupService creates the wallpaper service and runs its onCreate, as the system would
        // before asking for an engine.
        setWeb service = Robolectric.setupService(setWeb.class);
        // A real Surface needs a texture behind it; texture name 0 is enough in the sandbox.
        Surface surface = new Surface(new SurfaceTexture(0));
        // A proxy stands in for the holder the system passes. It answers getSurface with the
        // surface above and every other call with null.
        service.onCreateEngine().onSurfaceCreated((SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null));
        // Runs the work that onSurfaceCreated posted, including showing the presentation, before
        // the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The engine's content is shown as a Presentation, so the latest dialog Robolectric
        // recorded is that presentation.
        Presentation presentation = (Presentation) ShadowDialog.getLatestDialog();
        View content = presentation.getWindow().getDecorView();
        WebView web = content.findViewById(R.id.browser_holder);
        System.out.println("presentation on display: " + presentation.getDisplay().getName());
        System.out.println("page loaded: " + shadowOf(web).getLastLoadedUrl());
        // Reporting progress 50 triggers the wall_js script. The shadow keeps the last evaluated
        // script, so the output shows whether it ran.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        System.out.println("script run on progress: " + shadowOf(web).getLastEvaluatedJavascript());
        // %08x prints all four ARGB bytes, alpha first, so a translucent mask shows its alpha too.
        System.out.printf("back colour: #%08x%n",
                ((ColorDrawable) content.findViewById(R.id.back).getBackground()).getColor());
        System.out.printf("mask colour: #%08x%n",
                ((ColorDrawable) content.findViewById(R.id.mask).getBackground()).getColor());
        // A static call, which needs no engine. It should start the system's live-wallpaper
        // chooser aimed at this service, which the next lines read back.
        setWeb.startWebWallpaperEngine();
        Intent pick = shadowOf(app).getNextStartedActivity();
        System.out.println("picking it starts: " + pick.getAction() + " for "
                + pick.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    private void tree() throws Exception {
        // Paths that end in "/" become empty folders. Files hold their own path as text, so each
        // one is non-empty.
        File root = Environment.getExternalStorageDirectory();
        for (String path : new String[] {"Notes/todo.txt", "Notes/ideas.md", "Notes/old/2019.txt",
                "Music/song.mp3", "readme.txt", "photo.jpg", "Empty/"}) {
            File file = new File(root, path);
            file.getParentFile().mkdirs();
            if (path.endsWith("/")) {
                file.mkdirs();
            } else {
                Files.write(file.toPath(), path.getBytes(StandardCharsets.UTF_8));
            }
        }
        // setup takes the activity through create, start and resume, so the tree is laid out once
        // it is set as content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileAwzxView tree = new FileAwzxView(activity);
        tree.setJ(new FileAwzxView.jk() {
            public void onItemClick(File file, boolean isFolder, boolean isExpanded, boolean isEmpty) {
                System.out.println("  listener: click " + file.getName() + " folder=" + isFolder
                        + " expanded=" + isExpanded + " empty=" + isEmpty);
            }
            public void onItemLongClick(File file, boolean isFolder, boolean isExpanded, boolean isEmpty) {
                System.out.println("  listener: long click " + file.getName() + " folder=" + isFolder
                        + " expanded=" + isExpanded + " empty=" + isEmpty);
            }
        });
        activity.setContentView(tree);
        // The tree keeps its list as its first child; rows() reads rows from it by position.
        RecyclerView list = (RecyclerView) tree.getChildAt(0);
        rows("listed " + root, list);
        // Folders are listed before files, by name, so the root reads Empty, Music, Notes,
        // photo.jpg, readme.txt and Notes is row 2.
        list.getLayoutManager().findViewByPosition(2).performClick();
        rows("clicked Notes", list);
        list.getLayoutManager().findViewByPosition(0).performClick();
        rows("clicked Empty", list);
        // Empty shows one placeholder row under it, so the nine rows end with readme.txt at
        // position 8.
        list.getLayoutManager().findViewByPosition(8).performLongClick();
        // Changing the sort relists from the root with every folder closed. In reverse name order
        // Notes comes first, which is why the next click is on row 0.
        tree.setS("首字逆");
        rows("setS(首字逆)", list);
        list.getLayoutManager().findViewByPosition(0).performClick();
        rows("clicked Notes", list);
        tree.setP("txt");
        rows("setP(txt)", list);
        // Surrounding slashes make the pattern a regular expression; without them, as with txt
        // above, it is plain text.
        tree.setP("/.*\\.(md|mp3)/");
        rows("setP(/.*\\.(md|mp3)/)", list);
        tree.setN("true");
        rows("setN(true)", list);
    }

    /**
     * Idles first because clicks and setters post their list updates to the main looper.
     */
    private void rows(String step, RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + ":");
        float density = list.getResources().getDisplayMetrics().density;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.getLayoutManager().findViewByPosition(i);
            // Each row holds a group whose second child is the name text; the icon card is its
            // first child.
            TextView name = (TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1);
            System.out.printf("  %-12s level %d  colour #%08x%n", name.getText(),
                    Math.round((row.getPaddingLeft() / density - 12) / 40), name.getCurrentTextColor());
        }
    }

    private static <T> T printing(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder("  " + type.getSimpleName() + "."
                            + method.getName() + "(");
                    // args is null for methods without parameters, so the loop is skipped and "()"
                    // is printed.
                    for (int i = 0; args != null && i < args.length; i++) {
                        // WebView is printed by name only, because its toString is long and
                        // differs between runs.
                        Object arg = args[i] instanceof WebView ? "WebView" : args[i];
                        // Newlines inside arguments become " | ", so each call stays on one output
                        // line.
                        call.append(i > 0 ? ", " : "").append(String.valueOf(arg).replace("\n", " | "));
                    }
                    System.out.println(call.append(")"));
                    return null;
                }));
    }

    private void browser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView web = new WebView(activity);
        activity.setContentView(web);
        // Three bitmaps of different sizes, in the order awzxUtilTest names lock, unlock and
        // rotate, so each can be told apart in the output.
        awzxUtil.init(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        awzxUtil.setWebChromeClient(activity, web, printing(awzxChromeClient.class));
        awzxUtil.setWebViewClient(web, printing(awzxWebClient.class));
        awzxUtil.setWebDownloadClient(web, printing(awzxDownClient.class));
        // awzxUtil installs its own clients on the WebView and forwards to the printing callbacks,
        // so events are fed to what the shadow holds, not to the proxies.
        WebViewClient page = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        System.out.println("page start and finish:");
        page.onPageStarted(web, "https://example.org/", null);
        page.onPageFinished(web, "https://example.org/");
        // Injecting the userscript helper is posted rather than done in onPageFinished, so the
        // last loaded URL changes only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        String injected = shadowOf(web).getLastLoadedUrl();
        // Only the first 40 characters and the length are printed; the rest is the bundled script.
        System.out.println("  injected: " + injected.substring(0, 40).replace("\n", " ") + "... ("
                + injected.length() + " chars)");
        System.out.println("resource loads:");
        // The query string does not hide the extension: as awzxUtilTest shows for a.js?v=1, this
        // load is reported as a script.
        page.onLoadResource(web, "https://example.org/app.js?v=2");
        page.onLoadResource(web, "https://example.org/logo.png");
        System.out.println("link click:");
        Uri next = Uri.parse("https://example.org/next");
        // Request proxy: a GET with one Referer header, with every boolean query (main frame,
        // redirect, gesture) answered true and anything else null.
        page.shouldOverrideUrlLoading(web, (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? next
                        : method.getName().equals("getMethod") ? "GET"
                        : method.getName().equals("getRequestHeaders") ? Map.of("Referer", "https://example.org/")
                        : method.getReturnType() == boolean.class ? true : null));
        System.out.println("SSL error (no sz/nossl rule):");
        // The handler is null here. That works because, without an sz/nossl rule, the wrapper only
        // asks the callback and, as awzxUtilTest checks, leaves the handler untouched.
        page.onReceivedSslError(web, null, new SslError(SslError.SSL_EXPIRED, new SslCertificate(
                "CN=page.example", "CN=Example CA", new Date(1577836800000L), new Date(1609459200000L)),
                "https://page.example/"));
        System.out.println("console message:");
        chrome.onConsoleMessage(new ConsoleMessage("hello from the page", "https://example.org/app.js",
                12, ConsoleMessage.MessageLevel.ERROR));
        System.out.println("quota request:");
        // 5L << 20 is 5,242,880 bytes and 3L << 30 is 3,221,225,472 bytes, shown as 5 MiB and 3
        // GiB in awzxUtilTest. The quota updater is null because only the printing callback sees
        // it.
        chrome.onExceededDatabaseQuota("https://example.org/", "notes", 5L << 20, 1536, 3L << 30, null);
        System.out.println("download:");
        shadowOf(web).getDownloadListener().onDownloadStart("https://example.org/file.zip",
                "Mozilla/5.0", "attachment; filename=file.zip", "application/zip", 123456);
        System.out.println("full-screen video:");
        View movie = new View(activity);
        // The hide callback prints when full screen is left, which shows whether isVideoState
        // below really leaves it.
        chrome.onShowCustomView(movie, () -> System.out.println("  video: custom view hidden"));
        System.out.println("  WebView visibility " + web.getVisibility() + ", video shown over the"
                + " activity: " + (((View) movie.getParent()).getParent() == activity.getWindow().getDecorView()));
        // Java evaluates these left to right. The first isVideoState leaves full screen and
        // returns true, the visibility then reads VISIBLE (0), and the second call finds nothing
        // to leave and returns false.
        System.out.println("  isVideoState() = " + awzxUtil.isVideoState() + ", WebView visibility "
                + web.getVisibility() + ", again isVideoState() = " + awzxUtil.isVideoState());

        // Port 0 lets the system pick a free port, read back below; the second 0 keeps the default
        // backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoes the method and the body it received, so the printed answer shows what the
            // bridge actually sent.
            byte[] body = ("hello from 127.0.0.1, you sent " + exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Server", "example");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Clears tasks left from setup, so the loop below prints only what the request produces.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            System.out.println("viek_android.request('req1', '" + base + "/hello', 'POST', ...):");
            ((xhr) shadowOf(web).getJavascriptInterface("viek_android")).request("req1",
                    base + "/hello", "POST", "{\"X-Page\":\"demo\"}", "some data", false, 5000);
            String last = null;
            // Waits for up to 10 seconds, sleeping 10ms between rounds. Each round runs pending
            // main-looper tasks one at a time and prints the latest script the WebView ran. It
            // stops once a script's second argument is 'finish' or 'error'.
            for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                    && (last == null || !last.matches("[^,]*,'(finish|error)'.*")); Thread.sleep(10)) {
                while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                    last = shadowOf(web).getLastEvaluatedJavascript();
                    System.out.println("  WebView ran: " + last);
                }
            }
            // The userscript is stored as 脚本/<id>/2. Its header declares one resource fetched from
            // the server and one inline data URI; the "missing" name below is in neither.
            File script = new File(app.getFilesDir(), "脚本/demo/2");
            script.getParentFile().mkdirs();
            Files.write(script.toPath(), ("// ==UserScript==\n// @resource greeting " + base
                    + "/greeting\n// @resource inline data:text/plain;base64,aGVsbG8gcmVz\n"
                    + "// ==/UserScript==\n").getBytes(StandardCharsets.UTF_8));
            Object resources = shadowOf(web).getJavascriptInterface("viek_res");
            for (String call : new String[] {"get", "gurl"}) {
                // Looked up by reflection because the bridge object's type is not visible here.
                // setAccessible lets the call through even when its class is not public.
                Method method = resources.getClass().getMethod(call, String.class, String.class);
                method.setAccessible(true);
                for (String name : new String[] {"greeting", "inline", "missing"}) {
                    System.out.println("viek_res." + call + "('demo', '" + name + "') = "
                            + method.invoke(resources, "demo", name));
                }
            }
        } finally {
            // In finally, so the server's thread stops even when a call above throws; 0 means do
            // not wait for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Prints an empty value when the file does not exist, because mk.readFile returns "" then.
     */
    private void print(String label, String path) {
        System.out.println(label + " = " + mk.readFile(new File(app.getFilesDir(), path).getPath()));
    }
}
