/*
 * Immutable pair of a display name and a stream URL, built in FinderFragment and read by
 * PlaintextAdapter and the playlist builder.
 */
package jin._00_love.item;

public class ChannelLink {
    private final String name;
    private final String url;

    public ChannelLink(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

}
