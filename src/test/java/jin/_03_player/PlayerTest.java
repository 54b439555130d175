/*
 * Drives the app under Robolectric from its entry screens into the Jzvd player and checks that the
 * right media starts. setUp records every ShadowMediaPlayer as it is created. Each test reaches a
 * player through the static Jzvd.CURRENT_JZVD and hands it a SurfaceTexture, since no display does
 * so. It then waits for the newest recorded player to hold the expected data source and reach
 * STARTED. tearDown releases every video so that CURRENT_JZVD and its media thread do not carry
 * into the next test.
 */
package jin._03_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.Manifest;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import jin._00_love.main.BrowserActivity;
import jin._00_love.main.MainActivity;
import jin._04_browser.QuateNoWebView;
import jin._05_search.DetailActivity;

/** Each start of the built-in player, as the user reaches it; the test plays the display's part by handing over a surface. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Filled by the create listener, which may run on the player's own thread, so every read
     * through last() locks on the list itself; index 0 is the first player a test created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Set by startMain; the tests pause and resume the main activity through it to drive the
     * player's lifecycle handling.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Every url is a one-second medium that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Called once per MediaPlayer the app builds, so players.size() counts how many media the
        // app really opened.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            synchronized (players) {
                players.add(shadow);
            }
        });
        // The tests write media and subscription files under external storage and the app reads
        // them from there, so the permission is granted before any activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // CURRENT_JZVD is static and survives between tests in the same runtime, so a player left
        // open here would be the one the next test finds.
        Jzvd.releaseAllVideos();
    }

    @Test
    public void homeLocalFile_playsPausesWithActivityAndBackClosesPlayerFirst() throws Exception {
        // The content is never played, because the media info provider answers every source with
        // the same one-second info; the file only has to exist so that home lists it as row 0.
        File movie = file("QuateNo/Video/Local/movie.mp4", "x");
        MainActivity main = startMain();
        clickRow(main.findViewById(R.id.recycler_view), 0);

        // prepared while the activity is paused, it starts only on resume
        controller.pause();
        // The surface is given while the activity is paused, so the player prepares but must not
        // start.
        Jzvd.CURRENT_JZVD.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        waitFor(() -> Jzvd.CURRENT_JZVD.state != Jzvd.STATE_PREPARING);
        // PREPARED rather than STARTED proves the start was held back until controller.resume()
        // below.
        assertEquals(State.PREPARED, last().getState());
        controller.resume();
        // The title is the file name with the local suffix, and the data source is the absolute
        // path of the file written above.
        ShadowMediaPlayer player = play(main, "movie.mp4[本地]", movie.getAbsolutePath());
        controller.pause();
        waitFor(() -> player.getState() == State.PAUSED);
        controller.resume();
        waitFor(() -> player.getState() == State.STARTED);

        // a pause still queued on the media thread when back closes the player: the release runs after it
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the media handler for up to five seconds, so the pause from controller.pause()
        // queues behind it and is still pending when back closes the player.
        Jzvd.CURRENT_JZVD.mediaInterface.mMediaHandler.post(() -> {
            try {
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        controller.pause();
        // Back closes the player while both the pause and the release wait on the blocked media
        // thread; countDown then lets them run in the order they were posted.
        main.onBackPressed();
        hold.countDown();
        // CURRENT_JZVD is cleared on the calling thread at once, even though the release of the
        // MediaPlayer has not run yet.
        assertNull(Jzvd.CURRENT_JZVD);
        waitFor(() -> player.getState() == State.END);
        // The first back press is spent on the player alone; only the second one finishes the
        // activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void finderLiveTv_showsPlaylistAndPlaysChosenChannel() {
        MainActivity main = startMain();
        main.findViewById(R.id.FinderFragment).performClick();
        idle();
        // the finder's view made again for the same fragment keeps three groups
        FragmentManager fragments = main.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager();
        Fragment finder = fragments.getPrimaryNavigationFragment();
        fragments.beginTransaction().detach(finder).commitNow();
        fragments.beginTransaction().attach(finder).commitNow();
        main.findViewById(R.id.fab).performClick();
        // The playlist holds the groups, not the channels, so three means every group survived the
        // rebuilt view.
        assertEquals(3, Jzvd.CURRENT_JZVD.jzDataSource.getPlayList().size());
        play(main, "电视直播$珠江频道", "http://nclive.grtn.cn/zjpd/sd/live.m3u8");

        // A group is chosen first, then a channel inside it, both by their text in the player's
        // own layout; the channel label is the group name, a dollar sign and the channel name.
        click(layout(Jzvd.CURRENT_JZVD), "央视");
        click(layout(Jzvd.CURRENT_JZVD), "电视直播$CCTV-3");
        started("http://ivi.bupt.edu.cn/hls/cctv3.m3u8");
        assertEquals("电视直播$CCTV-3", title());
        // Switching channels builds a new MediaPlayer, and the first one must be released, not
        // left running beside it.
        waitFor(() -> players.get(0).getState() == State.END);
    }

    @Test
    public void detailBuiltInPlayer_playsChosenEpisodeThenTheNext() throws Exception {
        // Home lists every .video file in this folder, so row 0 opens this show; group B holds two
        // episodes, so finishing the first one has a next episode to play.
        file("QuateNo/Video/Online/Show.video", "{\"type\":\"video\",\"title\":\"Show\",\"text\":\"intro\",\"downList\":["
                + "{\"title\":\"A\",\"downListInfo\":[{\"name\":\"1\",\"href\":\"http://v.test/a1.mp4\"}]},"
                + "{\"title\":\"B\",\"downListInfo\":[{\"name\":\"1\",\"href\":\"http://v.test/b1.mp4\"},{\"name\":\"2\",\"href\":\"http://v.test/b2.mp4\"}]}]}");
        MainActivity main = startMain();
        clickRow(main.findViewById(R.id.recycler_view), 0);
        DetailActivity detail = next(main, DetailActivity.class);
        TabLayout tabs = detail.findViewById(R.id.tab_layout);
        // Tab 1 is group B, so row 0 below is its episode "1" with href b1.mp4.
        tabs.getTabAt(1).select();
        idle();
        clickRow(detail.findViewById(R.id.recycler_view), 0);
        clickInDialog("调用内置播放器播放");

        // The player title is the show title, a dollar sign and the episode name.
        play(detail, "Show$1", "http://v.test/b1.mp4");
        // One second equals the duration every medium reports, so this completes b1 and the player
        // moves on to b2 by itself.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        started("http://v.test/b2.mp4");
        assertEquals("Show$2", title());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // b2 is the last episode of the group, so its completion ends in STATE_AUTO_COMPLETE and
        // no third player is built.
        waitFor(() -> Jzvd.CURRENT_JZVD.state == Jzvd.STATE_AUTO_COMPLETE);
        assertEquals(2, players.size());
    }

    @Test
    public void browserSniffDialogWatch_playsSniffedVideo_notOnceClosed() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.FinderFragment).performClick();
        idle();
        clickRow(main.findViewById(R.id.recycler_view), 0);
        BrowserActivity browser = next(main, BrowserActivity.class);
        WebView webView = browser.findViewById(R.id.webView);
        // The resource load stands in for the page requesting a video, which the sniffer turns
        // into the watch dialog titled with the page title.
        shadowOf(webView).getWebViewClient().onLoadResource(webView, "http://v.test/movie.mp4");
        idle();
        clickInDialog("观看视频：" + webView.getTitle());

        play(browser, webView.getTitle(), "http://v.test/movie.mp4");
        // The first backPress closes the open player and returns true; the second finds none and
        // returns false.
        assertTrue(Jzvd.backPress());
        assertFalse(Jzvd.backPress());

        // a page link still being sniffed when its player closes: the stream found later plays nowhere
        shadowOf(browser).clickMenuItem(R.id.action_sniff);
        QuateNoWebView sniffer = QuateNoWebView.getInstance(browser);
        Thread.sleep(600); // the page view sniffs at most once in 500 ms
        // A share link is not a stream, so the sniffer loads it in its own view to find the stream
        // behind it.
        shadowOf(sniffer).getWebViewClient().onLoadResource(sniffer, "http://v.test/share/0123456789abcdef");
        idle();
        clickInDialog("观看视频：" + webView.getTitle());
        Jzvd.CURRENT_JZVD.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        // Giving the surface made the sniffer load the page link, which shows the stream was not
        // known yet.
        assertEquals("http://v.test/share/0123456789abcdef", shadowOf(sniffer).getLastLoadedUrl());
        assertTrue(Jzvd.backPress());
        Thread.sleep(600);
        shadowOf(sniffer).getWebViewClient().onLoadResource(sniffer, "http://v.test/late.mp4");
        // With the player closed, the stream found later is not played; the sniffer goes to
        // about:blank instead.
        assertEquals("about:blank", shadowOf(sniffer).getLastLoadedUrl());
        Thread.sleep(300); // a MediaPlayer would be built on the player's own thread
        // Only the MediaPlayer from the first video ever existed.
        assertEquals(1, players.size());
    }

    private File file(String path, String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // The mkdirs result is ignored, and Files.write truncates any earlier file at the path, so
        // each test sees only the content it wrote.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private MainActivity startMain() {
        // setup() takes the activity through create, start and resume; idle then runs the posted
        // work, such as filling the home list.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Checks the player over activity, hands it a surface and waits for playback of url. */
    private ShadowMediaPlayer play(Activity activity, String title, String url) {
        Jzvd jzvd = Jzvd.CURRENT_JZVD;
        // The player must hang directly on the decor view of the given activity, so it covers that
        // screen and no other.
        assertSame(activity.getWindow().getDecorView(), jzvd.getParent());
        assertEquals(title, title());
        jzvd.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        return started(url);
    }

    /** Waits until the newest MediaPlayer was given url and started. */
    private ShadowMediaPlayer started(String url) {
        // DataSource.toDataSource normalises the url the same way the shadow recorded it, so
        // equality compares like with like.
        waitFor(() -> last() != null && DataSource.toDataSource(url).equals(last().getDataSource()) && last().getState() == State.STARTED);
        return last();
    }

    private ShadowMediaPlayer last() {
        synchronized (players) {
            return players.isEmpty() ? null : players.get(players.size() - 1);
        }
    }

    private String title() {
        return Jzvd.CURRENT_JZVD.titleTextView.getText().toString();
    }
}
