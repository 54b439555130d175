/*
 * Jzvd shows name as the title and plays key as the url when an entry is chosen; nothing changes a
 * row after construction.
 */
package jin._03_player.item;

/**
 * One playlist row: a group title (key null) or an entry name and its link.
 */
public class PlayList {

    private String name;
    private String key;

    public PlayList(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
