/*
 * Finds saved subscription titles that contain the typed text by scanning the subscription folder
 * on a fresh background thread. The matches then go to the callback through the activity's UI
 * thread. Each call starts its own thread, so the results of overlapping calls can arrive in any
 * order.
 */
package app.search.suggest;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.FileUtils;
import jin._00_love.base.AppConstants;

/**
 * Suggests the titles of saved subscriptions (QuateNo/Video/Online/<title>.video) that contain
 * the typed text. The files are read off the UI thread; the list comes back on it.
 */
public class SuggestLoader {

    public static void loadSuggestions(Activity activity, String text, Callback callback) {
        new Thread(() -> {
            List<String> suggestions = new ArrayList<>();
            for (File file : FileUtils.listFiles(AppConstants.storagePath + "/QuateNo/Video/Online")) {
                String title = file.getName().replace(".video", "");
                // Matching is case-sensitive, and an empty text matches every file.
                if (title.contains(text))
                    suggestions.add(title);
            }
            activity.runOnUiThread(() -> callback.onSuggestions(suggestions));
        }).start();
    }

    public interface Callback {
        void onSuggestions(List<String> suggestions);
    }
}
