package kawaii.vie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.iapp.app.run.mian;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class startTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity open(Intent intent) {
        // Only create() runs, so everything checked happens in onCreate.
        return Robolectric.buildActivity(start.class, intent).create().get();
    }

    private String zhu(String name) {
        // Returns what start wrote to zhu/<name> under the files directory.
        return mk.readFile(new File(app.getFilesDir(), "zhu/" + name).getPath());
    }

    /**
     * Also asserts that the next started activity is mian, so each case checks the hand-off as
     * well as the written URL.
     */
    private String handedUrl(Intent intent) {
        open(intent);
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals("com.iapp.app.run.mian", handed.getComponent().getClassName());
        return zhu("url2");
    }

    @After
    public void noMainScreen() {
        // mian sets m to itself in onCreate; clearing m after each test stops a mian from one test
        // from making the next test's start bring a screen to front.
        m.set(null);
    }

    @Test
    public void linkIsWrittenAndHandedToTheMainScreen() {
        Uri link = Uri.parse("https://example.org/page?q=1");
        Activity start = open(new Intent(Intent.ACTION_VIEW).setDataAndType(link, "text/html"));

        assertEquals("https://example.org/page?q=1", zhu("url2"));
        assertEquals("text/html", zhu("yt2"));
        Intent handed = shadowOf(app).getNextStartedActivity();
        assertEquals("com.iapp.app.run.mian", handed.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals(link, handed.getData());
        assertEquals("text/html", handed.getType());
        // The hand-off adds FLAG_ACTIVITY_NEW_TASK, and start finishes itself.
        assertTrue((handed.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(start.isFinishing());
    }

    @Test
    public void textBecomesASearchAndIyuTheSearchFunction() {
        assertEquals("viek://search/cats", handedUrl(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "cats")));
        assertEquals("viek://search/dogs", handedUrl(new Intent(Intent.ACTION_PROCESS_TEXT)
                .setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, "dogs")));
        assertEquals("viek://search/owls", handedUrl(new Intent(Intent.ACTION_WEB_SEARCH)
                .putExtra("query", "owls")));
        assertEquals("viek://function/马上搜索", handedUrl(new Intent().putExtra("iyu", "x")));
    }

    @Test
    public void noDataAndNoTextWritesNull() {
        // With no data and no text, the literal string null is written for both the URL and the
        // type.
        assertEquals("null", handedUrl(new Intent(Intent.ACTION_VIEW)));
        assertEquals("null", zhu("yt2"));
    }

    @Test
    public void contentUriIsCopiedIntoTheCacheAndHandedOnAsAFile() {
        Uri uri = Uri.parse("content://some.provider/docs/notes.txt");
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));

        File copy = new File(app.getFilesDir(), "缓存/外部/notes.txt");
        assertEquals("file://" + copy.getAbsolutePath(),
                handedUrl(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain")));
        assertEquals("hello", mk.readFile(copy.getPath()));
    }

    @Test
    public void liveMainScreenIsBroughtToFrontInsteadOfStarted() {
        ActivityController<mian> main = Robolectric.buildActivity(mian.class).create();
        // Creating mian registers it, so start finds a live main screen.
        assertEquals(main.get(), m.get());

        Activity start = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
        // Nothing is started, yet start still writes the URL and finishes.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(start.isFinishing());
        assertEquals("https://example.org/", zhu("url2"));

        main.destroy();
        assertNull(m.get());
    }
}
