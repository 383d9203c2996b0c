/*
 * Tests the file tree view against a small folder set under Robolectric's external storage. Each
 * test builds the same tree with fixed modification times, puts a FileAwzxView into an activity
 * and reads the result back from the rendered rows: their indentation, name text, colour, icon and
 * typeface. The item listener records each click and long click into events, so tests can also
 * check what the view reports. Every action that changes the list is followed by idling the main
 * looper, because the view posts its updates.
 */
package kawaii.vie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileAwzxViewTest {
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * One entry per listener call, as "click|long name folder expanded empty", in call order.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FileAwzxView view;

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Sets the time after writing; for a folder this must come after its contents are made. That
     * is why A/ is made after A/x.txt and A/sub: adding them would otherwise change A's time.
     */
    private void make(String path, long time) throws Exception {
        File file = new File(root, path);
        if (path.endsWith("/")) {
            file.mkdirs();
        } else {
            write(file, path);
        }
        file.setLastModified(time);
    }

    /**
     * Folders A (x.txt, sub/deep.txt) and b (empty), files a.md and c.txt; by time A, a.md, c.txt,
     * b, so that each order lists them otherwise.
     */
    private void show() throws Exception {
        make("A/x.txt", 1000);
        make("A/sub/deep.txt", 1000);
        make("A/", 10_000);
        make("b/", 40_000);
        make("c.txt", 20_000);
        make("a.md", 30_000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new FileAwzxView(activity);
        view.setJ(new FileAwzxView.jk() {
            public void onItemClick(File f, boolean folder, boolean expanded, boolean empty) {
                events.add("click " + f.getName() + " " + folder + " " + expanded + " " + empty);
            }
            public void onItemLongClick(File f, boolean folder, boolean expanded, boolean empty) {
                events.add("long " + f.getName() + " " + folder + " " + expanded + " " + empty);
            }
        });
        activity.setContentView(view);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) view.getChildAt(0);
    }

    private View row(int position) {
        return list().getLayoutManager().findViewByPosition(position);
    }

    private TextView name(int position) {
        // Row layout: a group whose first child is the icon card and whose second child is the
        // name.
        return (TextView) ((ViewGroup) ((ViewGroup) row(position)).getChildAt(0)).getChildAt(1);
    }

    /** Each row as its name, with one leading dot a level deeper. */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        float step = 40 * activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // Indent is 12dp plus 40dp per level. At density 1.5, a padding of 78px gives (78 -
            // 18) / 60 = 1.
            int level = Math.round((row(i).getPaddingLeft() - 12 * step / 40) / step);
            rows.append(i > 0 ? " " : "").append(".".repeat(level)).append(name(i).getText());
        }
        return rows.toString();
    }

    private Bitmap icon(int position) {
        // The icon card's first child is the ImageView holding the folder or file bitmap.
        ViewGroup card = (ViewGroup) ((ViewGroup) ((ViewGroup) row(position)).getChildAt(0)).getChildAt(0);
        return ((BitmapDrawable) ((ImageView) card.getChildAt(0)).getDrawable()).getBitmap();
    }

    private void click(int position) {
        row(position).performClick();
        idle();
    }

    /**
     * Names of visible rows painted red, space separated, or "" when there are none.
     */
    private String red() {
        StringBuilder red = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (name(i).getCurrentTextColor() == Color.RED) {
                red.append(name(i).getText()).append(' ');
            }
        }
        return red.toString().trim();
    }

    @Test
    public void listsFoldersFirstAndExpandsAndCollapsesOnClick() throws Exception {
        show();
        // Folders come before files, each group sorted by name with case ignored, so A, b, a.md,
        // c.txt.
        assertEquals("A b a.md c.txt", rows());

        click(0);
        // Opening A lists its contents one level deeper, again with folders first.
        assertEquals("A .sub .x.txt b a.md c.txt", rows());
        click(1);
        assertEquals("A .sub ..deep.txt .x.txt b a.md c.txt", rows());
        // The flags describe the folder after the click: sub is now expanded and not empty.
        assertEquals("click sub true true false", events.get(events.size() - 1));
        click(0);
        // Closing A also hides the rows of sub, which was open inside it.
        assertEquals("A b a.md c.txt", rows());
        click(1);
        // An empty folder shows one grey placeholder row when opened.
        assertEquals("A b .没有文件 a.md c.txt", rows());
        assertEquals(Color.GRAY, name(2).getCurrentTextColor());
        // Row 3 is a.md here, because the placeholder under b takes row 2.
        row(3).performLongClick();
        click(1);
        assertEquals("A b a.md c.txt", rows());
        assertEquals(List.of("click A true true false", "click sub true true false", "click A true false false",
                "click b true true true", "long a.md false false false", "click b true false true"),
                events);

        // Reopens A; setN leaves the listing as it is, so the next click closes A again and row 3
        // is c.txt.
        click(0);
        view.setN("false");
        idle();
        click(0);
        row(3).performLongClick();
        assertEquals("long c.txt false false false", events.get(events.size() - 1));
    }

    private String sorted(String order) {
        view.setS(order);
        idle();
        return rows();
    }

    @Test
    public void sortOrdersReList() throws Exception {
        show();
        click(0);
        // Times are A 10000, b 40000, c.txt 20000 and a.md 30000. Ascending time gives A b and
        // c.txt a.md, and descending time gives the reverse of each. The 首字 orders sort by name,
        // and an unknown order falls back to ascending name.
        assertEquals("b A c.txt a.md", sorted("首字逆"));
        assertEquals("A b c.txt a.md", sorted("时间顺"));
        assertEquals("b A a.md c.txt", sorted("时间逆"));
        assertEquals("A b a.md c.txt", sorted("首字顺"));
        assertEquals("b A a.md c.txt", sorted("时间逆"));
        assertEquals("A b a.md c.txt", sorted("anything"));
    }

    @Test
    public void patternPaintsMatchingFileNamesRed() throws Exception {
        show();
        // A folder named txt shows that the pattern is matched against file rows only.
        make("txt/", 0);
        // A null order lists like the default name order.
        assertEquals("A b txt a.md c.txt", sorted(null));
        view.setP("txt");
        idle();
        assertEquals("c.txt", red());
        view.setP("/.*\\.md/");
        idle();
        assertEquals("a.md", red());
        // A slashed pattern that is not a valid expression paints nothing instead of failing.
        view.setP("/[md/");
        idle();
        assertEquals("", red());
        view.setP(null);
        idle();
        assertEquals("", red());
    }

    @Test
    public void nightModeIconsAndGlobalFont() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // With the global font setting on and a file under diy, names get a typeface that
        // Robolectric reports under that file's name.
        write(new File(files, "sz/全局字体"), "true");
        write(new File(files, "diy/全局字体"), "font");
        show();
        Bitmap folder = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        Bitmap file = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        // The third icon is left null; only the folder and file icons are checked.
        view.setI(folder, file, null);
        view.setN("true");
        idle();
        assertEquals(Color.WHITE, name(0).getCurrentTextColor());
        // Row 3 is c.txt, so files turn white in night mode as well as folders.
        assertEquals(Color.WHITE, name(3).getCurrentTextColor());
        assertSame(folder, icon(0));
        assertSame(file, icon(3));
        assertEquals("全局字体",
                shadowOf(name(0).getTypeface()).getFontDescription().getFamilyName());
    }
}
