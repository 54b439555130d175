/*
 * Checks the home screen. The subscribe tab lists files under QuateNo/Video/Local and ".video"
 * JSON files under QuateNo/Video/Online in external storage, each tagged as local or online.
 * Tapping a row plays the file or opens its detail, and a long press deletes it. A source tab
 * pages a category from the served sites into the grid until an empty page raises an error dialog.
 * The toolbar menu switches the source and opens downloads. names() and row() read only the
 * attached child views of the list.
 */
package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.source.sites.DazahuiSource;
import jin._02_downloader.DownloadActivity;
import jin._03_player.Jzvd;
import jin._05_search.DetailActivity;
import jin._05_search.sites.OnlineVideoSearch;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void subscribeTabListsPlaysOpensAndDeletesSavedVideos() throws Exception {
        // The files are written before startMain, because the list is already checked right after
        // the activity starts.
        File root = Environment.getExternalStorageDirectory();
        File local = new File(root, "QuateNo/Video/Local");
        File online = new File(root, "QuateNo/Video/Online");
        local.mkdirs();
        online.mkdirs();
        // Each file holds one byte; only the file names are checked.
        Files.write(new File(local, "a.mp4").toPath(), new byte[]{1});
        Files.write(new File(local, "b.mp4").toPath(), new byte[]{1});
        // This saved JSON must reach DetailActivity unchanged as its "detail" extra, which is
        // asserted below.
        String json = "{\"type\":\"video\",\"title\":\"流浪地球\",\"text\":\"\",\"downList\":[]}";
        Files.write(new File(online, "流浪地球.video").toPath(), json.getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startMain();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Local rows show the file name and online rows the JSON title, each followed by its tag.
        // names() sorts, so this is the sorted order, not the list's own.
        assertEquals(Arrays.asList("a.mp4[本地]", "b.mp4[本地]", "流浪地球[在线]"), names(list));

        row(list, "a.mp4[本地]").performClick();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The player is taken to be the last child of the window's decor view, so playing must add
        // it on top of the activity's content.
        View player = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(player instanceof Jzvd);
        assertNotNull(find(player, "a.mp4[本地]"));
        // Back closes the player before the next row is clicked.
        activity.onBackPressed();

        row(list, "流浪地球[在线]").performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getSerializableExtra("iSearch") instanceof OnlineVideoSearch);
        assertEquals(json, detail.getStringExtra("detail"));

        // The long press must report that it was handled. The confirm dialog's positive button
        // then deletes the file and its row.
        assertTrue(row(list, "b.mp4[本地]").performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(local, "b.mp4").exists());
        assertEquals(Arrays.asList("a.mp4[本地]", "流浪地球[在线]"), names(list));
    }

    @Test
    public void sourceTabPagesTheCategoryAndOpensAnItemsDetail() throws Exception {
        SiteServer.start();
        MainActivity activity = startMain();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // the reply for the tab left at once does not join the chosen tab's list
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();

        // the stand-in pages 3 items: page 1, then the grid's end loads page 2, and the empty page 3 ends in the error
        waitFor(() -> list.getAdapter().getItemCount() == 5 && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // These are the five titles from pages 1 and 2 together, in names()'s sorted order.
        assertEquals(Arrays.asList("大江大河", "星际牛仔", "星际穿越", "流浪地球", "海贼王"), names(list));
        assertNotNull(inDialog("错误信息"));

        // Tapping a row loads its detail before DetailActivity starts, so the test waits for the
        // intent instead of reading it at once.
        row(list, "星际牛仔").performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getSerializableExtra("iSearch") instanceof DazahuiSource);
        JSONObject detail = new JSONObject(intent.getStringExtra("detail"));
        assertEquals("星际牛仔", detail.getString("title"));
        // Index 1 selects the second download list, and index 2 selects its third episode.
        JSONArray episodes = detail.getJSONArray("downList").getJSONObject(1).getJSONArray("downListInfo");
        assertEquals("第03集", episodes.getJSONObject(2).getString("name"));
    }

    @Test
    public void menuSwitchesSourceAndOpensDownloads() {
        MainActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("巴士动漫电影网", toolbar.getTitle().toString());

        // The menu item with id 1 picks the other source: the title changes, five tabs are shown
        // and the subscribe tab stays selected.
        toolbar.getMenu().performIdentifierAction(1, 0);
        idle();
        assertEquals("椰子影视", toolbar.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("订阅", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_download, 0);
        assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The texts of the list's rows, sorted. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        names.sort(null);
        return names;
    }

    /** The list row showing text. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        return null;
    }
}
