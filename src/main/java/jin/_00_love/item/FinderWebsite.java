/*
 * Value object for one finder site. Its fields are final Strings, so the whole object serializes
 * into the intent extra.
 */
package jin._00_love.item;

import java.io.Serializable;

/**
 * A website of the finder grid. Passed to BrowserActivity as a Serializable extra; icon is null
 * when none is given.
 */
public class FinderWebsite implements Serializable {
    private final String name;
    private final String url;
    private final String icon;

    /**
     * Two-argument form for sites that have no icon.
     */
    public FinderWebsite(String name, String url) {
        this(name, url, null);
    }

    public FinderWebsite(String name, String url, String icon) {
        this.name = name;
        this.url = url;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }
}
