/*
 * Hosts a WebView's fullscreen video view in a black layer attached to the activity's decor view,
 * hiding the WebView, entering immersive mode and adding floating lock and rotate buttons.
 * onShowCustomView builds the layer and buttons, and onHideCustomView removes them, restores
 * orientation, system bars and the window flags this class set, then tells the platform callback
 * the view is gone. isVideoState and event report or leave that state. Button visibility is driven
 * by a Handler timer, the lock flag and touch listeners: a touch reschedules a 2-second auto-hide,
 * which is skipped while locked.
 */
package kawaii.vie.awzxWeb;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import java.util.HashSet;
import java.util.Set;

public class awzxVideo {
    private WebChromeClient.CustomViewCallback mCallback;
    private Activity mActivity;
    private WebView mWebView;
    /**
     * Non-null exactly while a fullscreen view is shown; isVideoState and the early returns in
     * both show and hide test this field.
     */
    private View mMovieView = null;
    /**
     * Created on the first show and left attached to the decor view afterwards, only emptied and
     * hidden on hide, so later shows reuse it.
     */
    private ViewGroup mMovieParentView = null;
    /**
     * Window flags this class turned on, stored as (flag, 0) so onHideCustomView can clear exactly
     * those flags and leave ones the activity already had.
     */
    private Set<Pair<Integer, Integer>> mFlags = new HashSet<>();
    private View overlayView;
    private CardView lockCard;
    private CardView orientationCard;
    /**
     * While true, the overlay swallows touches and the auto-hide leaves the buttons visible.
     */
    private boolean isLocked = false;
    /**
     * The no-argument constructor binds this Handler to the looper of the thread that builds the
     * object, so that thread must have one, normally the main thread.
     */
    private Handler handler = new Handler();
    private Runnable hideButtonsRunnable;

    // 存储传入的 Bitmap
    private Bitmap lockBitmap;
    /**
     * The lock icon shows lockBitmap while unlocked and unlockBitmap while locked; see toggleLock.
     */
    private Bitmap unlockBitmap;
    private Bitmap orientationBitmap;

    public awzxVideo(Activity activity, WebView webView) {
        this.mActivity = activity;
        this.mWebView = webView;
        // A single stored instance, so removeCallbacks can cancel a pending hide before a new one
        // is posted.
        hideButtonsRunnable = new Runnable() {
            @Override
            public void run() {
                hideControlButtons();
            }
        };
    }
    /**
     * Only stores the references; the bitmaps are read when createControlButtons builds the icons,
     * so this must run before onShowCustomView for them to appear.
     */
    public void init(Bitmap lock,Bitmap unlock,Bitmap orientation){
        // 存储传入的 Bitmap 到 awzxVideo 类中
        lockBitmap = lock;
        unlockBitmap = unlock;
        orientationBitmap = orientation;
    }

    /**
     * On Android P and later the window may also draw into short-edge display cutouts and the
     * layout flags let content extend behind the system bars; older versions only hide the bars.
     * IMMERSIVE_STICKY makes bars swiped in by the user hide again on their own.
     */
    private void hideBottomUIMenu() {
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = mActivity.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);

            flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mActivity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Cancelling first means repeated touches extend the visible time instead of stacking timers;
     * the buttons hide 2000 ms after the last call.
     */
    public void showControlButtons() {
        handler.removeCallbacks(hideButtonsRunnable);
        if (lockCard != null) {
            lockCard.setVisibility(View.VISIBLE);
        }
        if (orientationCard != null) {
            orientationCard.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(hideButtonsRunnable, 2000); // 2秒后隐藏按钮
    }

    private void hideControlButtons() {
        // Skipped while locked, so a locked screen keeps both buttons visible and the lock button
        // can still be tapped.
        if (lockCard != null && !isLocked) {
            lockCard.setVisibility(View.GONE);
        }
        if (orientationCard != null && !isLocked) {
            orientationCard.setVisibility(View.GONE);
        }
    }

    /**
     * Adds two children to the movie layer: a full-size transparent overlay, hidden until locked,
     * and a 50dp-wide column 20dp from the end edge holding the two round buttons. Does nothing if
     * the layer or the activity is missing.
     */
    private void createControlButtons() {
        if (mMovieParentView != null && mActivity != null) {
            overlayView = new View(mActivity);
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
            overlayView.setLayoutParams(overlayParams);
            overlayView.setBackgroundColor(Color.TRANSPARENT); // 设置透明背景
            overlayView.setVisibility(View.GONE); // 初始隐藏遮罩层

            overlayView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true while locked consumes every touch so the video below gets
                    // none, and a press only re-shows the buttons; unlocked, the overlay is GONE
                    // and receives nothing.
                    if (isLocked) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            showControlButtons(); // 一个点显示
                        }
                        return true; // 拦截事件
                    }
                    return false; // 未锁定时passthrough
                }
            });

            FrameLayout buttonlayout = new FrameLayout(mActivity);
            FrameLayout.LayoutParams buttonlayoutp = new FrameLayout.LayoutParams(dpToPx(50),FrameLayout.LayoutParams.MATCH_PARENT);
            buttonlayoutp.gravity = Gravity.END;
            buttonlayoutp.setMargins(0,0,dpToPx(20),0);
            buttonlayout.setLayoutParams(buttonlayoutp);

            // Lock button
            lockCard = new CardView(mActivity);
            FrameLayout.LayoutParams lockCardParams = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
            // With CENTER_VERTICAL gravity a FrameLayout adds topMargin to the centred position,
            // so this card sits 30dp above centre and the rotate card 30dp below; both being 50dp
            // tall, their centres are 60dp apart with a 10dp gap.
            lockCardParams.topMargin = -dpToPx(30);
            lockCardParams.gravity = Gravity.CENTER_VERTICAL;
            lockCard.setCardBackgroundColor(Color.parseColor("#80ffffff"));
            lockCard.setCardElevation(0);
            lockCard.setLayoutParams(lockCardParams);
            lockCard.setRadius(dpToPx(25));
            // This later call overrides the zero elevation set above, leaving a 5dp shadow; the
            // 25dp radius, half the 50dp side, makes the card round.
            lockCard.setCardElevation(dpToPx(5));

            orientationCard = new CardView(mActivity);
            FrameLayout.LayoutParams orientationCardParams = new FrameLayout.LayoutParams(dpToPx(50), dpToPx(50));
            orientationCardParams.topMargin = dpToPx(30);
            orientationCardParams.gravity = Gravity.CENTER_VERTICAL;
            orientationCard.setCardBackgroundColor(Color.parseColor("#80ffffff"));
            orientationCard.setCardElevation(0);
            orientationCard.setLayoutParams(orientationCardParams);
            orientationCard.setRadius(dpToPx(25));
            orientationCard.setCardElevation(dpToPx(5));

            LinearLayout contentLayout = new LinearLayout(mActivity);
            contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            contentLayout.setGravity(Gravity.CENTER);
            ImageView lockIcon = new ImageView(mActivity);
            lockIcon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
            lockIcon.setImageBitmap(lockBitmap);
            // The click listener is on the inner layout that fills the card, so a tap anywhere on
            // the card toggles the lock.
            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLock();
                }
            });
            contentLayout.addView(lockIcon);
            lockCard.addView(contentLayout);

            LinearLayout orientationLayout = new LinearLayout(mActivity);
            orientationLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            orientationLayout.setGravity(Gravity.CENTER);
            ImageView orientationIcon = new ImageView(mActivity);
            orientationIcon.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(20), dpToPx(20)));
            orientationIcon.setImageBitmap(orientationBitmap);
            orientationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleOrientation();
                }
            });
            orientationLayout.addView(orientationIcon);
            orientationCard.addView(orientationLayout);

            buttonlayout.addView(lockCard);
            buttonlayout.addView(orientationCard);
            mMovieParentView.addView(overlayView);
            mMovieParentView.addView(buttonlayout);
            // Showing the buttons at once starts the 2-second timer, so they appear when
            // fullscreen begins and then hide.
            showControlButtons();
        }
    }

    private void toggleLock() {
        isLocked = !isLocked;
        // Reaches the icon by child index, relying on the card, layout, ImageView nesting built in
        // createControlButtons; a different structure there breaks these casts.
        LinearLayout contentLayout = (LinearLayout) lockCard.getChildAt(0);
        ImageView lockIcon = (ImageView) contentLayout.getChildAt(0);
        lockIcon.setImageBitmap(isLocked ? unlockBitmap : lockBitmap);
        overlayView.setVisibility(isLocked ? View.VISIBLE : View.GONE); // 显示/隐藏遮罩层
        showControlButtons();
    }
    private void toggleOrientation() {
        if (mActivity == null) return;
        int currentOrientation = mActivity.getRequestedOrientation();
        // Only an explicit LANDSCAPE request flips to PORTRAIT; any other value, such as a sensor
        // mode passed to onShowCustomView, switches to LANDSCAPE.
        mActivity.setRequestedOrientation(currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        showControlButtons();
    }

    /**
     * Truncates toward zero: at density 2.75, 50dp gives 137.5 and returns 137.
     */
    private int dpToPx(int dp) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }


    /**
     * Applies the requested orientation and window flags first; if a view is already shown, it
     * then declines the new one by calling its callback's onCustomViewHidden at once. Otherwise it
     * hides the WebView, places the view in the black layer, goes immersive and adds the buttons,
     * keeping the callback for onHideCustomView.
     */
    public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback, int requestedOrientation) {

        // A missing or finishing activity is ignored without calling the callback.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        mActivity.setRequestedOrientation(requestedOrientation);
        Window window = mActivity.getWindow();
        // Each flag is set and recorded only when the window lacked it, so onHideCustomView never
        // clears a flag the activity set itself.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            Pair<Integer, Integer> f = new Pair<>(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 0);
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mFlags.add(f);
        }

        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == 0) {
            Pair<Integer, Integer> f = new Pair<>(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 0);
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            mFlags.add(f);
        }

        if (mMovieView != null) {
            callback.onCustomViewHidden();
            return;
        }

        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }

        if (mMovieParentView == null) {
            // Casts the decor view to FrameLayout; the layer is added without layout params, so it
            // gets FrameLayout's default, which fills the parent.
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            mMovieParentView = new FrameLayout(mActivity);
            mMovieParentView.setBackgroundColor(Color.BLACK);
            decor.addView(mMovieParentView);
        }
        mCallback = callback;
        mMovieParentView.addView(view);
        mMovieView = view;
        mMovieParentView.setVisibility(View.VISIBLE);
        hideBottomUIMenu();
        // Returning false leaves the video's own touch handling intact while a press also re-shows
        // the buttons; this replaces any touch listener the view already had.
        mMovieView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showControlButtons(); // 当用户触摸视图时显示控制按钮
                }
                return false; // 继续传递事件
            }
        });
        createControlButtons();
    }

    /**
     * Always returns to portrait, the default cutout mode and visible system bars, whatever the
     * state before fullscreen.
     */
    public void onHideCustomView() {
        if (mMovieView == null) {
            return;
        }
        if (mActivity != null) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Window window = mActivity.getWindow();

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;

                window.setAttributes(layoutParams);
            }
        }
        // Restore window flags
        if (!mFlags.isEmpty()) {
            // Each pair is (flag, 0), so setFlags(0, flag) writes zero under that flag's mask,
            // clearing it.
            for (Pair<Integer, Integer> f : mFlags) {
                mActivity.getWindow().setFlags(f.second, f.first);
            }
            mFlags.clear();
        }

        mMovieView.setVisibility(View.GONE);
        if (mMovieParentView != null && mMovieView != null) {
            // Also drops the overlay and button column, so the next createControlButtons starts
            // from an empty layer.
            mMovieParentView.removeAllViews(); // 连同遮罩层和按钮一起移除
        }
        if (mMovieParentView != null) {
            mMovieParentView.setVisibility(View.GONE);
        }
        if (mCallback != null) {
            mCallback.onCustomViewHidden();
        }
        mMovieView = null;
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
        }
        // Resetting the lock and cancelling the pending hide keeps the next fullscreen session
        // from starting locked or meeting a stale timer.
        isLocked = false;
        handler.removeCallbacks(hideButtonsRunnable);
    }

    public boolean isVideoState() {
        return mMovieView != null;
    }

    /**
     * Returns true after leaving fullscreen if a video was shown, and false with no change
     * otherwise, so a caller can tell whether the event was consumed.
     */
    public boolean event() {
        if (isVideoState()) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
