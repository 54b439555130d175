/*
 * search and detail return without touching their callbacks, so any caller waiting on either gets
 * nothing.
 */
package jin._05_search.sites;

import android.app.Activity;

import java.io.Serializable;

import callback.DetailCallback;
import callback.SearchCallback;
import source.SearchSource;

/**
 * Source of a saved subscription: its detail JSON is already in hand, so the detail screen only
 * needs the inherited urlHandle, which reads each episode's "href". Nothing is searched.
 */
public class OnlineVideoSearch extends SearchSource implements Serializable {

    /**
     * Returns at once; the callback is never called.
     */
    @Override
    public void search(Activity activity, String keyword, SearchCallback callback) {
    }

    /**
     * Same for detail; result is ignored.
     */
    @Override
    public void detail(Activity activity, String result, DetailCallback callback) {
    }
}
