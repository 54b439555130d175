package app.util;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric's Toast has no view; on a device an app targeting SDK 28 gets the legacy text toast,
 * a LinearLayout whose first child is the message TextView (what ToastUtils reads). This shadow
 * gives the host that view. Registered for every test in robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowLegacyToast extends ShadowToast {
    @RealObject
    private Toast toast;

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        TextView message = new TextView(context);
        message.setText(text);
        layout.addView(message);
        toast.setView(layout);
        return toast;
    }

    @Implementation
    @Override
    protected void setText(CharSequence text) {
        super.setText(text);
        ((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setText(text);
    }
}
