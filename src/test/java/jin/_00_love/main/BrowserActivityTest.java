/*
 * Drives BrowserActivity as it is started from the finder grid. open() taps a site through
 * FinderFragmentTest.tapSite, builds the activity from the returned intent and keeps its web view.
 * The tests then call the web view client, chrome client and download listener captured by
 * Robolectric's shadow. They check ad blocking, progress, the download and sniff dialogs, back
 * navigation inside the page and the re-sniff menu.
 */
package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jin._03_player.Jzvd;
import jin._04_browser.QuateNoWebView;

/** The browser as the finder opens it; the test plays the web engine by calling the web view's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * A playlist address with a query. The copy action must copy it whole, and the download dialog
     * names the file after the page title plus ".mp4".
     */
    private static final String MEDIA = "http://v.example/a/index.m3u8?t=1";
    private BrowserActivity browser;
    private QuateNoWebView webView;

    /**
     * The position and name must match a grid cell, because tapSite asserts the cell's label
     * before clicking it.
     */
    private void open(int position, String name) {
        browser = Robolectric.buildActivity(BrowserActivity.class, FinderFragmentTest.tapSite(startMain(), position, name)).setup().get();
        idle();
        webView = browser.findViewById(R.id.webView);
    }

    @Test
    public void loadsSite_blocksAds_showsProgress_downloads_andStepsBackInPage() {
        open(0, "美剧鸟");
        assertEquals("美剧鸟", ((Toolbar) browser.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("http://m.meijuniao.com/", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A request to the ad host gets a response whose data is null, an empty blocked reply. An
        // ordinary resource gets null itself, so the web view loads it on its own.
        assertNull(client.shouldInterceptRequest(webView, "http://h.how5.cn/ad.js").getData());
        assertNull(client.shouldInterceptRequest(webView, "http://m.meijuniao.com/app.js"));

        ProgressBar progressBar = browser.findViewById(R.id.progressBar);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // At 100 the bar is hidden rather than left showing full.
        assertEquals(View.GONE, progressBar.getVisibility());

        // The dialog names the file after the last path segment without the query, so
        // ".../files/movie.mkv?k=1" gives "movie.mkv".
        shadowOf(webView).getDownloadListener().onDownloadStart("http://dl.example/files/movie.mkv?k=1", "", "", "video/x-matroska", 10);
        idle();
        assertEquals("movie.mkv", dialogText(R.id.name));

        // When the page has history, Back steps back in the web view exactly once and the activity
        // stays open.
        shadowOf(webView).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void sniffedMedia_copiesAndDownloads_menuResniffPlays() {
        open(0, "美剧鸟");
        String title = webView.getTitle();
        shadowOf(webView).getWebViewClient().onLoadResource(webView, MEDIA);
        idle();
        clickInDialog("复制视频链接");
        assertEquals(MEDIA, clipboard());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        clickInDialog("下载视频：" + title);
        assertEquals(MEDIA, dialogText(R.id.url));
        assertEquals(title + ".mp4", dialogText(R.id.name));

        shadowOf(browser).clickMenuItem(R.id.action_sniff);
        // getInstance(browser) yields the sniffing web view that the menu action loaded with the
        // current page's URL.
        QuateNoWebView sniffer = QuateNoWebView.getInstance(browser);
        assertEquals(webView.getUrl(), shadowOf(sniffer).getLastLoadedUrl());
        shadowOf(sniffer).getWebViewClient().onLoadResource(sniffer, "http://v.example/b.mp4");
        idle();
        // Choosing to watch opens a Jzvd player, so backPress returning true shows that a player
        // was there to close.
        clickInDialog("观看视频：" + title);
        assertTrue(Jzvd.backPress());
    }

    @Test
    public void menuResniffOnVideoSite_offersParseChoices() {
        open(8, "腾讯视频");
        shadowOf(browser).clickMenuItem(R.id.action_sniff);
        clickInDialog("解析方式1");
        // On a video site, re-sniffing offers parse choices. Choice 1 loads the site's page URL
        // appended to a parse prefix, as the expected string shows.
        assertEquals("https://5.5252e.com/jq1/?url=https://3g.v.qq.com/", shadowOf(QuateNoWebView.getInstance(browser)).getLastLoadedUrl());
    }
}
