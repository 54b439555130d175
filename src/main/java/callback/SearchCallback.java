/*
 * Receives the outcome of a search: either a list of SearchItem results or an error.
 */
package callback;

import java.util.List;

import jin._05_search._01_item.SearchItem;

public interface SearchCallback {

    void onResult(List<SearchItem> items);

    void onError();

}
