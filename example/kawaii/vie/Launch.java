package kawaii.vie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.iapp.app.run.mian;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the app, with Robolectric playing Android; no test. Run as
 * {@code example/run MODE ARGS...}:
 * <ul>
 * <li>{@code open LINK|PATH|WORDS...}: a link or file path as a VIEW intent, words as SEND
 * text/plain, delivered to {@code start}; then the screen it hands over to, then the same intent
 * again while that screen lives.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static void main(String[] args) {
        // The sandbox loads this class anew, so the arguments cross over as a system property.
        System.setProperty("launch.args", String.join("\n", args));
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launch() throws Exception {
        String[] args = System.getProperty("launch.args").split("\n");
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
            case "open":
                open(rest);
                break;
            default:
                throw new IllegalArgumentException("modes: open");
        }
    }

    private void open(String[] input) {
        String text = String.join(" ", input);
        Intent intent;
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
        Robolectric.buildActivity(start.class, intent).create();
        print("files/zhu/yt2", "zhu/yt2");
        print("files/zhu/url2", "zhu/url2");
        Intent handed = shadowOf(app).getNextStartedActivity();
        System.out.println("handed over: component=" + handed.getComponent().flattenToShortString()
                + " action=" + handed.getAction() + " data=" + handed.getData()
                + " type=" + handed.getType() + " flags=0x" + Integer.toHexString(handed.getFlags()));

        Robolectric.buildActivity(mian.class, handed).create();
        System.out.println("main screen started; m.get() = " + m.get());
        Robolectric.buildActivity(start.class, intent).create();
        Intent again = shadowOf(app).getNextStartedActivity();
        System.out.println("second intent: " + (again == null
                ? "nothing started, the main screen's task (id " + m.get().getTaskId()
                        + ") is brought to front"
                : "started " + again));
    }

    private void print(String label, String path) {
        System.out.println(label + " = " + mk.readFile(new File(app.getFilesDir(), path).getPath()));
    }
}
