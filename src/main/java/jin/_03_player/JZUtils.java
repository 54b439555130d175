/*
 * Walks a context's wrapper chain down to its Activity.
 */
package jin._03_player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class JZUtils {

    /**
     * The Activity behind a context, unwrapping ContextWrappers; null when there is none.
     */
    public static Activity scanForActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        // Each base is checked in turn; an application context ends at a base that is not a
        // wrapper, giving null.
        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
}
