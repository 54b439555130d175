/*
 * Immutable listing entry; all fields are final and set only by the constructor.
 */
package jin._06_video._01_item;

/**
 * One entry of a video source's listing: title, cover image url and detail page url.
 */
public class VideoItem {
    private final String title;
    private final String img;
    private final String url;

    /**
     * The argument order is title, img, url; both of the last two are urls, so callers must keep
     * that order.
     */
    public VideoItem(String title, String img, String url) {
        this.title = title;
        this.img = img;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public String getUrl() {
        return url;
    }
}
