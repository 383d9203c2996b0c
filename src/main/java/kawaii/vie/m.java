package kawaii.vie;

import android.app.Activity;

public class m {
    private static Activity mainScreen;

    /**
     * The app's main screen while it lives, or null.
     */
    public static Activity get() {
        return mainScreen;
    }

    /**
     * Called by the main screen with itself when it is created, and with null when it is destroyed.
     */
    public static void set(Activity activity) {
        mainScreen = activity;
    }
}
