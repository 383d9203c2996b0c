/*
 * Drives the setWeb wallpaper service under Robolectric. Settings are written as files under sz/,
 * an engine is given a surface through a proxy SurfaceHolder, and the Dialog that then appears is
 * searched for the browser_holder WebView and the back and mask views. The tests check the loaded
 * page, the injected script and both colours, and the defaults when no setting file exists. They
 * also check that a second surface releases the first one's dialog and WebView, and that
 * startWebWallpaperEngine opens the live-wallpaper picker only once the service exists.
 */
package kawaii.vie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class setWebTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serviceNotCreated() {
        // Clears the static mContext before each test, so every test starts as if setWeb had not
        // been created; the picker test relies on this to see nothing started before setupService.
        ReflectionHelpers.setStaticField(setWeb.class, "mContext", null);
    }

    private void set(String name, String value) throws Exception {
        // Each setting is a UTF-8 file named after its key under sz/; the trailing newline given
        // for wall_url does not appear in the loaded URL.
        File file = new File(app.getFilesDir(), "sz/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), value.getBytes("UTF-8"));
    }

    /** Binds the service as Android does and hands its engine a surface; gives the content shown. */
    private static View showWallpaper() {
        return show(Robolectric.setupService(setWeb.class).onCreateEngine());
    }

    private static View show(WallpaperService.Engine engine) {
        // The proxy answers only getSurface, with this surface, and returns null for every other
        // method.
        Surface surface = new Surface(new SurfaceTexture(0));
        engine.onSurfaceCreated((SurfaceHolder) Proxy.newProxyInstance(
                SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null));
        // Idles the main looper so the work that onSurfaceCreated posts has run; after that, the
        // latest dialog shows the wallpaper content.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog presentation = ShadowDialog.getLatestDialog();
        return presentation.getWindow().getDecorView();
    }

    private static int colour(View content, int id) {
        return ((ColorDrawable) content.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void surfaceShowsTheConfiguredPageAndColours() throws Exception {
        set("wall_url", "https://example.org/wall\n");
        set("wall_js", "document.body.style.color='red'");
        set("wall_back", "#123456");
        set("wall_mask", "#80000000");

        View content = showWallpaper();
        WebView web = content.findViewById(R.id.browser_holder);
        assertEquals("https://example.org/wall", shadowOf(web).getLastLoadedUrl());
        // The script is checked only after a progress of 40 is fed to the chrome client, because
        // that is when it has been evaluated.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals("document.body.style.color='red'", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(Color.parseColor("#123456"), colour(content, R.id.back));
        assertEquals(Color.parseColor("#80000000"), colour(content, R.id.mask));
    }

    @Test
    public void surfaceWithoutSettingsShowsTheDefaults() {
        View content = showWallpaper();
        WebView web = content.findViewById(R.id.browser_holder);
        assertEquals("https://project.example/browser", shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.WHITE, colour(content, R.id.back));
        // The mask defaults to fully transparent white, with alpha 0.
        assertEquals(0x00ffffff, colour(content, R.id.mask));
    }

    @Test
    public void aNewSurfaceReleasesWhatTheOldOneShowed() {
        DisplayManager displays = app.getSystemService(DisplayManager.class);
        WallpaperService.Engine engine = Robolectric.setupService(setWeb.class).onCreateEngine();
        WebView first = show(engine).findViewById(R.id.browser_holder);
        Dialog presentation = ShadowDialog.getLatestDialog();
        // Destroys and recreates the surface on the same engine; after this the first dialog must
        // be hidden and its WebView destroyed.
        engine.onSurfaceDestroyed(null);
        show(engine);
        assertFalse(presentation.isShowing());
        assertTrue(shadowOf(first).wasDestroyCalled());
        // Two displays are expected after the second surface, so the display used by the first
        // surface is not kept beside the new one.
        assertEquals(2, displays.getDisplays().length);
    }

    @Test
    public void pickingTheWallpaperNeedsTheService() {
        // The first service that answers the wallpaper action must be setWeb, guarded by
        // BIND_WALLPAPER and carrying the wallpaper metadata.
        ServiceInfo declared = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
                .get(0).serviceInfo;
        assertEquals("kawaii.vie.setWeb", declared.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, declared.permission);
        assertNotNull(declared.metaData.get(WallpaperService.SERVICE_META_DATA));

        // Before setupService no activity starts; once the service exists, the same call sends
        // ACTION_CHANGE_LIVE_WALLPAPER naming kawaii.vie.setWeb.
        setWeb.startWebWallpaperEngine();
        assertNull(shadowOf(app).getNextStartedActivity());

        Robolectric.setupService(setWeb.class);
        setWeb.startWebWallpaperEngine();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName("kawaii.vie", "kawaii.vie.setWeb"),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }
}
