/*
 * Base class for search sources. Each source has a display name and a default on/off state, and
 * subclasses supply search and detail. isOpen reads the switch stored under the source's name in
 * the default shared preferences, falling back to defaultOpen when no value is stored.
 */
package source;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import callback.DetailCallback;
import callback.SearchCallback;
import callback.UrlCallback;

import org.json.JSONObject;

public abstract class SearchSource {
    protected boolean defaultOpen;
    protected String name;

    public boolean isOpen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, defaultOpen);
    }

    public String name() {
        return name;
    }

    public abstract void search(Activity activity, String keyword, SearchCallback callback);

    public abstract void detail(Activity activity, String result, DetailCallback callback);

    /**
     * Expects href to be JSON object text with an href field, and passes that field's value to
     * onUrl. Bad JSON or a missing field goes to onError. This runs on the caller's thread.
     */
    public void urlHandle(Activity activity, String href, UrlCallback callback) {
        try {
            callback.onUrl(new JSONObject(href).getString("href"));
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }

}
