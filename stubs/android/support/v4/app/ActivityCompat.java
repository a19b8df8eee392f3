// Stand-in for the support library's android.support.v4.app.ActivityCompat (support-compat 28.0.0,
// an AAR that Maven can't put on the main compile class path): only the member ActionBarLed calls.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static boolean invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        return true;
    }
}
