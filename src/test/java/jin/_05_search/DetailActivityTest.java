/*
 * Checks DetailActivity, the screen that lists the episodes of a search hit or a subscribed item.
 * It is reached either through open, which launches it directly with an Intent carrying the detail
 * JSON and its search source, or through search, which goes from home through SearchActivity to
 * the first hit. The detail JSON holds a type, a title, an intro text and a downList of named
 * groups of episodes. The tests cover the action menu of an episode, subscription files, music
 * download naming, the clipboard and folding of the intro.
 */
package jin._05_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jin._00_love.base.AppConstants;
import jin._00_love.item.ChannelLink;
import jin._05_search.sites.OnlineVideoSearch;
import music.QqMusicSource;
import standin.MusicSites;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    static DetailActivity open(String detail, Serializable source) {
        // The activity writes its files, such as a.html and downloads, under this path, so it must
        // point at the external storage before the activity starts.
        AppConstants.storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("detail", detail).putExtra("iSearch", source);
        DetailActivity detailActivity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idle();
        return detailActivity;
    }

    /**
     * Builds the smallest valid detail: a single group "列表" holding a single episode "正片" with the
     * given href.
     */
    static String detail(String type, String title, String text, String href) throws Exception {
        return new JSONObject().put("type", type).put("title", title).put("text", text).put("downList", new JSONArray()
                .put(new JSONObject().put("title", "列表").put("downListInfo", new JSONArray()
                        .put(new JSONObject().put("name", "正片").put("href", href))))).toString();
    }

    static SearchActivity search(String source, String keyword) {
        SearchActivity search = openSearch(startMain());
        tab(search.findViewById(R.id.source_tab_layout), source).select();
        // The second argument submits the query as if the user pressed search.
        search.searchView.setQuery(keyword, true);
        RecyclerView hits = search.findViewById(R.id.result_list);
        // The search runs off the main thread, so the adapter shows up only after waiting; the
        // caller then finds the activity opened by the click with next().
        waitFor(() -> hits.getAdapter() != null);
        clickRow(hits, 0);
        return search;
    }

    /** From home: a video hit opens its detail, an episode the action menu; subscribing writes the file home lists (on the SD card), once. */
    @Test
    public void videoHitOpensDetailAndSubscribes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_file_path_SD", true).commit();
        DetailActivity detail = next(search("视频01", "星际牛仔"), DetailActivity.class);
        assertEquals("星际牛仔", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        TabLayout groups = detail.findViewById(R.id.tab_layout);
        RecyclerView episodes = detail.findViewById(R.id.recycler_view);
        // Tab 1 is the "mp4" group, whose three episodes are listed below.
        groups.getTabAt(1).select();
        assertEquals("mp4", groups.getTabAt(1).getText());
        assertEquals(Arrays.asList("第01集", "第02集", "第03集"), titles(episodes));
        clickRow(episodes, 0);
        assertNotNull(inDialog("调用内置播放器播放"));

        shadowOf(detail).clickMenuItem(R.id.subscribe);
        clickInDialog("是");
        File file = new File(AppConstants.storagePath + "/QuateNo/Video/Online/星际牛仔.video");
        // The file holds exactly the JSON the activity was opened with, named after the title with
        // the .video extension.
        assertEquals(detail.detailJson, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        shadowOf(detail).clickMenuItem(R.id.subscribe);
        assertEquals("该订阅已存在", ShadowToast.getTextOfLatestToast());

        RecyclerView home = startMain().findViewById(R.id.recycler_view);
        // Home lists the file it just wrote, named after the title with the online suffix.
        assertEquals("星际牛仔[在线]", ((ChannelLink) ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) home.getAdapter()).getData().get(0)).getName());
    }

    /** From home: a music episode opens the add-task dialog, named per pref_song_singer, and downloads; music is not subscribed. */
    @Test
    public void musicEpisodeAddsTaskNamedBySingerSetting() throws Exception {
        DetailActivity detail = next(search("虾米音乐", "晴天"), DetailActivity.class);
        RecyclerView episodes = detail.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("128_mp3", "320_mp3", "2000_flac"), titles(episodes));
        clickRow(episodes, 0);
        // With pref_song_singer unset, the name is title, " - ", singer, then the extension of the
        // chosen quality.
        assertEquals("晴天 - 周杰伦.mp3", dialogText(R.id.name));
        PreferenceManager.getDefaultSharedPreferences(detail).edit().putBoolean("pref_song_singer", true).commit();
        clickRow(episodes, 2);
        // With the pref set, the singer comes first, and row 2 is the flac quality.
        assertEquals("周杰伦 - 晴天.flac", dialogText(R.id.name));
        clickInDialog("开始");
        File song = new File(AppConstants.storagePath + "/QuateNo/Music/周杰伦 - 晴天.flac");
        // The download is asynchronous, so the test waits for the full length before comparing
        // content.
        waitFor(() -> song.length() == MusicSites.AUDIO.length());
        assertEquals(MusicSites.AUDIO, new String(Files.readAllBytes(song.toPath()), StandardCharsets.UTF_8));

        shadowOf(detail).clickMenuItem(R.id.subscribe);
        assertEquals("只能订阅视频", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void titleLinkGoesToTheClipboard() throws Exception {
        // The %title% placeholder in the href is replaced by the detail title before the link is
        // copied.
        DetailActivity detail = open(detail("music", "晴天 - 周杰伦", "", "#AI禁小書#QQ#%title%##104##M500a.mp3"), new QqMusicSource());
        clickRow(detail.findViewById(R.id.recycler_view), 0);
        assertEquals("#AI禁小書#QQ#晴天 - 周杰伦##104##M500a.mp3", clipboard());
    }

    @Test
    public void videoMenuActions() throws Exception {
        String url = "http://vip.taoslove.cn/play/1/1-1.m3u8";
        RecyclerView episodes = open(detail("video", "星际穿越", "", url), new OnlineVideoSearch()).findViewById(R.id.recycler_view);
        // startActivity now throws when nothing handles the intent, so calling the external player
        // ends in its failure toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(episodes, 0);
        clickInDialog("调用MX播放");
        assertEquals("你可能没安装MX播放器专业版", ShadowToast.getTextOfLatestToast());
        clickRow(episodes, 0);
        clickInDialog("调用浏览器播放");
        // Browser playback writes an HTML page whose title is "title$episode" and whose video src
        // is the episode url.
        String page = new String(Files.readAllBytes(new File(AppConstants.storagePath + "/QuateNo/a.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(page.contains("<title>星际穿越$正片</title>") && page.contains("src=\"" + url + "\""));
        clickRow(episodes, 0);
        clickInDialog("下载视频");
        // The suggested file name is title, a dollar sign, the episode name and the .mp4
        // extension.
        assertEquals("星际穿越$正片.mp4", dialogText(R.id.name));
        clickRow(episodes, 0);
        clickInDialog("复制视频链接");
        assertEquals(url, clipboard());
    }

    /** Past three lines the intro is cut with "..." and a tap unfolds it (and folds it again); a short one never folds. */
    @Test
    public void introFoldsPastThreeLines() throws Exception {
        TextView text = open(detail("video", "片名", "一行\n二行\n三行\n四行", "a.m3u8"), new OnlineVideoSearch()).findViewById(R.id.text);
        // Folded, the text keeps two lines and then "...", and an ideographic space and a space
        // follow both the folded and the unfolded text.
        assertEquals("一行\n二行\n...\u3000 ", text.getText().toString());
        text.performClick();
        idle();
        assertEquals("一行\n二行\n三行\n四行\u3000 ", text.getText().toString());
        text.performClick();
        idle();
        assertEquals("一行\n二行\n...\u3000 ", text.getText().toString());

        TextView shortText = open(detail("video", "片名", "一行\n二行\n三行", "a.m3u8"), new OnlineVideoSearch()).findViewById(R.id.text);
        // Three lines is at the limit, so the text is shown as given, with no suffix and no tap
        // handler.
        assertEquals("一行\n二行\n三行", shortText.getText().toString());
        assertFalse(shortText.hasOnClickListeners());
    }
}
