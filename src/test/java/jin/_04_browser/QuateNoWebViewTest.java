/*
 * Checks which resource urls QuateNoWebView passes to its sniffing callback and which urls
 * UrlBlocker blocks.
 */
package jin._04_browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuateNoWebViewTest {

    /** The url a fresh web view's sniffer is given when the page loads url, or null. */
    private static String sniff(String url) {
        // A new view each call keeps any timing or state of one sniff away from the next.
        QuateNoWebView view = new QuateNoWebView(RuntimeEnvironment.getApplication());
        // A one-element array lets the lambda store the result; it stays null when the callback
        // never fires.
        String[] sniffed = {null};
        view.setResourceSniffing((v, resource) -> sniffed[0] = resource);
        shadowOf(view).getWebViewClient().onLoadResource(view, url);
        return sniffed[0];
    }

    @Test
    public void sniffsMediaLinks_andTheOnesPlayerPagesCarry() {
        assertEquals("http://cdn.example/x/index.m3u8?sign=1", sniff("http://cdn.example/x/index.m3u8?sign=1"));
        assertEquals("http://cdn.example/song.flac", sniff("http://cdn.example/song.flac"));
        // The media url inside a url= query parameter is what gets passed, not the player page
        // around it.
        assertEquals("http://cdn.example/b.mp4", sniff("http://jx.example/?url=http://cdn.example/b.mp4"));
        // A share path with no media extension still counts as media when it is carried the same
        // way.
        assertEquals("https://cdn.example/share/AbCdEf1234567890", sniff("https://jx.example/?url=https://cdn.example/share/AbCdEf1234567890"));
        assertNull(sniff("http://cdn.example/x/page.html"));
        // A media extension alone is not enough, because this host is never passed on.
        assertNull(sniff("https://data.video.iqiyi.com/v.mp4"));
    }

    @Test
    public void blocksListedAdHostsAndScripts_only() {
        assertTrue(UrlBlocker.isBlocked("https://e.gsycdb.com/a/b.js"));
        // Blocking goes by host and script together: the same host's player.js below still loads.
        assertTrue(UrlBlocker.isBlocked("http://moresound.tk/music/js/ddos.js"));
        assertFalse(UrlBlocker.isBlocked("http://moresound.tk/music/js/player.js"));
        assertFalse(UrlBlocker.isBlocked("http://m.meijuniao.com/"));
    }
}
