/*
 * Shows progress, alert, confirm and item-list dialogs, each built on the top activity from
 * ActivityTracker, so a tracked activity must exist first. Only the progress dialog is kept in
 * shared state, which lets a later dismissProgress close it. The other dialogs report taps through
 * the ConfirmListener and ItemListener callbacks.
 */
package app.util;

import android.app.ProgressDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class DialogUtils {
    /**
     * Holds only the dialog from the latest showProgress call, so dismissProgress cannot reach an
     * earlier dialog once this field has been replaced.
     */
    private static ProgressDialog progressDialog;

    public static void showProgress(String message) {
        // The arguments are an empty title, the message, an indeterminate spinner and cancelable.
        // With the next line, the back key can still cancel the dialog but a tap outside it
        // cannot.
        progressDialog = ProgressDialog.show(
                ActivityTracker.getTopActivity(), "", message, true, true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    public static void dismissProgress() {
        // Does nothing if showProgress was never called or if the dialog has already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void showAlert(String title, String message) {
        new MaterialAlertDialogBuilder(ActivityTracker.getTopActivity())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void showConfirm(String title, String message, String okText, String negativeText, ConfirmListener listener) {
        new MaterialAlertDialogBuilder(ActivityTracker.getTopActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, (dialog, which) -> listener.onConfirm())
                .setNegativeButton(negativeText, (dialog, which) -> listener.onCancel())
                .show();
    }

    public static void showItems(String title, List<String> items, List<ItemListener> listeners) {
        // Shows nothing when the two lists differ in length or are empty, because each item needs
        // the listener at the same index.
        if (items.size() != listeners.size() || items.size() == 0) {
            return;
        }
        //外层套一层ScrollView以支持滚动
        ScrollView scrollView = new ScrollView(ActivityTracker.getTopActivity());
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout linearLayout = new LinearLayout(ActivityTracker.getTopActivity());
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        // Padding is given in pixels, so it looks larger or smaller depending on screen density.
        linearLayout.setPadding(50, 50, 50, 50);
        scrollView.addView(linearLayout);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ActivityTracker.getTopActivity())
                .setTitle(title)
                .setView(scrollView)
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                });
        // The dialog is created before the buttons so that each click handler can capture it and
        // close it.
        AlertDialog dialog = builder.create();
        for (int i = 0; i < items.size(); i++) {
            MaterialButton button = new MaterialButton(ActivityTracker.getTopActivity());
            button.setText(items.get(i));
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The loop index is copied into a final local for the lambda. With items [A, B],
            // tapping B calls listeners.get(1) and then closes the dialog.
            final int index = i;
            button.setOnClickListener(v -> {
                listeners.get(index).onClick();
                dialog.dismiss();
            });
            linearLayout.addView(button);
        }
        dialog.show();
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    public interface ItemListener {
        void onClick();
    }
}
