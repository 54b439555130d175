package app.util;

import android.annotation.SuppressLint;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {
    private static Toast currentToast;

    /**
     * The UI thread is detected by the name "main". Other threads post to the top activity, which
     * must exist.
     */
    public static void showSafely(final String content) {
        if ("main".equals(Thread.currentThread().getName())) {
            showToast(content);
        } else {
            ActivityTracker.getTopActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(content);
                }
            });
        }
    }

    @SuppressLint("ShowToast")
    private static void showToast(String content) {
        // One toast is reused, so a new message replaces the text instead of queueing another
        // toast.
        if (currentToast == null) {
            currentToast = Toast.makeText(AppContext.getApplication(), content, Toast.LENGTH_SHORT);
        } else {
            currentToast.setText(content);
        }
        // The legacy text toast is a LinearLayout whose first child is the TextView; text toasts of
        // apps targeting Android 11 or later have no view and keep the system's text size.
        if (currentToast.getView() instanceof LinearLayout) {
            TextView textView = (TextView) ((LinearLayout) currentToast.getView()).getChildAt(0);
            textView.setTextSize(15.0f);
        }
        currentToast.show();
    }
}
