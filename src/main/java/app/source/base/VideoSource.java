/*
 * Adds named tabs and a per-tab, paged video listing, reported through a result callback, to a
 * search source.
 */
package app.source.base;

import java.util.List;

import app.source.callback.ResultCallback;
import source.SearchSource;

public abstract class VideoSource extends SearchSource {
    public abstract List<String> tabName();

    public abstract void main(String tab, int page, ResultCallback callback);
}
