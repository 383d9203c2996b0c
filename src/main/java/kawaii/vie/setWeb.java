/*
 * Runs a live wallpaper that renders a web page onto the wallpaper surface by drawing a
 * Presentation on a virtual display backed by that surface. onCreate stores the service in a
 * static context, which readUrlFileContent and startWebWallpaperEngine need, so both only work
 * after the service has been created. Each WebEngine builds its display, WebView and Presentation
 * in startShow when a surface appears and releases them when it goes. The page URL, an injected
 * script and two layout colors come from text files under "sz/" in the app's files directory, and
 * each falls back to a default when its file is empty or absent.
 */
package kawaii.vie;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class setWeb extends WallpaperService {
    private static Context mContext;
/**
 * Returns the file's lines joined with "\n" and trimmed, so a file holding "a\nb\n" gives "a\nb".
 * A missing file or an IOException gives "", which callers treat as "use the default". mContext
 * must already be set, since it is read without a null check.
 */
public static String readUrlFileContent(String filename)
    {
        StringBuilder content = new StringBuilder();
        try
        {
            File file = new File(mContext.getFilesDir(), filename);
            if (file.exists())
            {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    content.append(line).append("\n");
                }
                reader.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return content.toString().trim();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }


    @Override
    public WallpaperService.Engine onCreateEngine() {
           return new WebEngine(this);
    }

    /**
     * Opens the system live-wallpaper chooser preselected to this service. The new-task flag is
     * needed because the context is a service, not an activity. It does nothing before onCreate
     * has run.
     */
    public static void startWebWallpaperEngine() {
        if (mContext != null) {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            try {
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(mContext, Class.forName("kawaii.vie.setWeb")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (ClassNotFoundException e1) {
                throw new NoClassDefFoundError(e1.getMessage());
            }
        }
    }
    class WebEngine extends Engine {
        private final setWeb outerService;
        private VirtualDisplay virtualDisplay;
        private Presentation presentation;
        private WebView webView;

        void startShow(SurfaceHolder holder) {
            DisplayManager dm = (DisplayManager) outerService.
                    getSystemService(Context.DISPLAY_SERVICE);
            WindowManager wm = (WindowManager) outerService.
                    getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            Point realSize = new Point();
            // The metrics supply the DPI, while getRealSize gives the full screen size including
            // system bars, so the virtual display matches the whole wallpaper.
            wm.getDefaultDisplay().getMetrics(outMetrics);
            wm.getDefaultDisplay().getRealSize(realSize);


            // The wallpaper surface is the display's output, so whatever the Presentation draws
            // becomes the wallpaper. The presentation flag lets a Presentation target it, and
            // own-content-only stops it mirroring other displays.
            virtualDisplay = dm.createVirtualDisplay("webwall", realSize.x, realSize.y, outMetrics.densityDpi,
                                                                            holder.getSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY);
            // Create a layout inflater to inflate the web layout
            LayoutInflater inflater = LayoutInflater.from(outerService);
            @SuppressLint("InflateParams") View content = inflater.inflate(R.layout.web, null, false);
            // Initialize WebView
            webView = content.findViewById(R.id.browser_holder);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            // The script file is read and evaluated on every progress update, so it may run
            // several times during a single page load.
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    String js = readUrlFileContent("sz/wall_js");
                    view.evaluateJavascript(js, null);
                }
            });
          // Create presentation to show the web layout
            presentation = new Presentation(outerService, virtualDisplay.getDisplay());
            presentation.setContentView(content);
            presentation.show();

            // Load the configured web page, or the default one
            String url = readUrlFileContent("sz/wall_url");
            webView.loadUrl(url.isEmpty() ? "https://project.example/browser" : url);

            String newBack = readUrlFileContent("sz/wall_back");
            RelativeLayout back = content.findViewById(R.id.back);
            // Color.parseColor throws on a string it cannot parse, so these files must hold a
            // valid color such as "#rrggbb" or "#aarrggbb".
            back.setBackgroundColor(Color.parseColor(newBack.isEmpty() ?  "#ffffff" : newBack));
            String newMask = readUrlFileContent("sz/wall_mask");
            LinearLayout mask = content.findViewById(R.id.mask);
            // The default mask colour has zero alpha, so the mask draws nothing unless a colour is
            // configured.
            mask.setBackgroundColor(Color.parseColor(newMask.isEmpty() ? "#00ffffff" : newMask));
        }

        /**
         * Every new surface runs startShow again and overwrites the fields, so onSurfaceDestroyed
         * must release the previous set first.
         */
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            startShow(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Releases what startShow made for this surface; the next surface shows anew.
            presentation.dismiss();
            webView.destroy();
            virtualDisplay.release();
            super.onSurfaceDestroyed(holder);
        }


        public WebEngine(setWeb outerService) {
            this.outerService = outerService;
        }

    }
}
