/*
 * An immutable pair of a display title and a data string; the music sources put a JSON object, as
 * text, into data.
 */
package jin._05_search._01_item;

public class SearchItem {

    private final String title;
    private final String data;

    public SearchItem(String title, String data) {
        this.title = title;
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

}
