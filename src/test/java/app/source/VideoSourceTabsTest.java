/*
 * Checks the two tab-based video sources, DazahuiSource and YzysSource, against the served sites.
 * SourceRunner drives their search and detail. The listing test reads pages of a category tab, and
 * each page is flattened into one string holding title, image path and detail path per item. Both
 * sources must produce the same lists from their own pages, and a page past the end must arrive
 * through onError.
 */
package app.source;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import app.source.base.VideoSource;
import app.source.callback.ResultCallback;
import app.source.sites.DazahuiSource;
import app.source.sites.YzysSource;
import jin._06_video._01_item.VideoItem;
import sites.SourceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two tab sources through the stand-in: search and detail, and their listing pages 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class VideoSourceTabsTest {
    private static final String PAGE_1 = "[星际穿越 /img/1.jpg /detail/1.html, 星际牛仔 /img/2.jpg /detail/2.html, "
            + "流浪地球 /img/3.jpg /detail/3.html]";

    @Test
    public void searchAndDetail() throws Exception {
        new SourceRunner().check(SourceRunner.BEBOP, new DazahuiSource(), new YzysSource());
    }

    @Test
    public void listingPages() {
        // The runner is constructed only for its setup; the instance itself is never used in this
        // test.
        new SourceRunner();
        for (VideoSource source : new VideoSource[]{new DazahuiSource(), new YzysSource()}) {
            assertEquals(source.name(), PAGE_1, page(source, "动漫", 1));
            assertEquals(source.name(), "[大江大河 /img/4.jpg /detail/4.html, 海贼王 /img/5.jpg /detail/5.html]",
                    page(source, "动漫", 2));
            // Page 3 holds no items and the expected text is "error", so a page past the end is
            // reported through onError rather than as an empty list.
            assertEquals(source.name(), "error", page(source, "动漫", 3));
        }
        // new releases: another layout, the titles as link text
        assertEquals(PAGE_1, page(new DazahuiSource(), "新片", 1));
    }

    /**
     * Runs source.main for one page of a tab and turns the callback's outcome into a string. The
     * one-slot array lets the anonymous callback hand its result out, and SourceRunner.await
     * returns what ends up in that slot.
     */
    private static String page(VideoSource source, String tab, int page) {
        Object[] out = new Object[1];
        source.main(tab, page, new ResultCallback() {
            @Override
            public void onSuccess(List<VideoItem> result) {
                List<String> items = new ArrayList<>();
                for (VideoItem item : result) {
                    items.add(item.getTitle() + " " + path(item.getImg()) + " " + path(item.getUrl()));
                }
                out[0] = items.toString();
            }

            @Override
            public void onError(String error) {
                out[0] = "error";
            }
        });
        return (String) SourceRunner.await(out);
    }

    private static String path(String url) {
        return url.substring(url.indexOf('/', "http://".length()));
    }
}
