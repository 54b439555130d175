package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.source.sites.DazahuiSource;
import jin._02_downloader.DownloadActivity;
import jin._03_player.Jzvd;
import jin._05_search.DetailActivity;
import jin._05_search.sites.OnlineVideoSearch;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Before
    public void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void subscribeTabListsPlaysOpensAndDeletesSavedVideos() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File local = new File(root, "QuateNo/Video/Local");
        File online = new File(root, "QuateNo/Video/Online");
        local.mkdirs();
        online.mkdirs();
        Files.write(new File(local, "a.mp4").toPath(), new byte[]{1});
        Files.write(new File(local, "b.mp4").toPath(), new byte[]{1});
        String json = "{\"type\":\"video\",\"title\":\"流浪地球\",\"text\":\"\",\"downList\":[]}";
        Files.write(new File(online, "流浪地球.video").toPath(), json.getBytes(StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("a.mp4[本地]", "b.mp4[本地]", "流浪地球[在线]"), names(list));

        find(list, "a.mp4[本地]").performClick();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View player = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(player instanceof Jzvd);
        assertNotNull(find(player, "a.mp4[本地]"));
        activity.onBackPressed();

        find(list, "流浪地球[在线]").performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getSerializableExtra("iSearch") instanceof OnlineVideoSearch);
        assertEquals(json, detail.getStringExtra("detail"));

        find(list, "b.mp4[本地]").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(local, "b.mp4").exists());
        assertEquals(Arrays.asList("a.mp4[本地]", "流浪地球[在线]"), names(list));
    }

    @Test
    public void sourceTabPagesTheCategoryAndOpensAnItemsDetail() throws Exception {
        SiteServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();

        // the stand-in pages 3 items: page 1, then the grid's end loads page 2, and the empty page 3 ends in the error
        waitFor(() -> list.getAdapter().getItemCount() == 5 && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(Arrays.asList("大江大河", "星际牛仔", "星际穿越", "流浪地球", "海贼王"), names(list));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "错误信息"));

        find(list, "星际牛仔").performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getSerializableExtra("iSearch") instanceof DazahuiSource);
        JSONObject detail = new JSONObject(intent.getStringExtra("detail"));
        assertEquals("星际牛仔", detail.getString("title"));
        JSONArray episodes = detail.getJSONArray("downList").getJSONObject(1).getJSONArray("downListInfo");
        assertEquals("第03集", episodes.getJSONObject(2).getString("name"));
    }

    @Test
    public void menuSwitchesSourceAndOpensDownloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("巴士动漫电影网", toolbar.getTitle().toString());

        toolbar.getMenu().performIdentifierAction(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("椰子影视", toolbar.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("订阅", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());

        toolbar.getMenu().performIdentifierAction(R.id.action_download, 0);
        assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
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

    /** The view under root showing text, or the list row holding it. */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return root instanceof RecyclerView ? ((ViewGroup) root).getChildAt(i) : found;
            }
        }
        return null;
    }
}
