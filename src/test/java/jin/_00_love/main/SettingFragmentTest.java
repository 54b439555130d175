/*
 * Checks the settings screen opened from the bottom navigation. Every expected key is present, the
 * SD switch is disabled without a second volume and the singer switch is stored. Clearing the
 * cache reports its size and empties the folder. Link rows start another app or toast when nothing
 * handles the intent, QR rows show an image dialog, and code rows copy their code. click() finds a
 * row by key in the ListView's adapter and clicks that index, so openSettings must run first.
 */
package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.util.FileUtils;
import jin._00_love.base.AppConstants;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() {
        main = startMain();
    }

    /**
     * list is assigned only here, so click() throws a NullPointerException if it is called before
     * the settings are opened.
     */
    private void openSettings() {
        main.findViewById(R.id.SettingFragment).performClick();
        idle();
        list = main.findViewById(android.R.id.list);
    }

    /** Taps the row of the preference key. */
    private Preference click(String key) {
        // Adapter entries that are not Preferences are skipped, and a key that is never found
        // throws an AssertionError naming it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, i);
                idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no " + key);
    }

    @Test
    public void showsEveryPreference_sdSwitchOffWithoutCard_singerSwitchStored() {
        // Cleared before opening, so the SD row is built with no card to offer.
        AppConstants.sdCardPath = null; // no second storage volume
        openSettings();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Preference) keys.add(((Preference) list.getAdapter().getItem(i)).getKey());
        assertTrue(keys.containsAll(Arrays.asList("pref_file_path_SD", "pref_clean_cache", "pref_song_singer", "pref_qq_group_1_1",
                "pref_qq_group_2_1", "pref_bilibili_follow", "pref_tg_subscribe", "pref_aLiPay", "pref_WeiXin",
                "pref_red_packet_QC_code", "pref_experience_gold_QC_code", "pref_red_packet_code", "pref_experience_gold_code")));

        Preference sd = click("pref_file_path_SD");
        // Without a card the row is disabled and retitled, and clicking it leaves the stored value
        // false.
        assertFalse(sd.isEnabled());
        assertEquals("未检测到SD卡或没有相关权限", sd.getTitle().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(list.getContext()).getBoolean("pref_file_path_SD", false));

        assertEquals("歌手名在歌名前", click("pref_song_singer").getTitle().toString());
        // One click flips the singer switch to true and stores it under its key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(list.getContext()).getBoolean("pref_song_singer", false));
    }

    @Test
    public void clearCache_showsSizeAndEmptiesFolder() throws Exception {
        openSettings();
        File cache = new File(AppConstants.storagePath + "/QuateNo/.Cache");
        cache.mkdirs();
        // Three files of 1, 2 and 3 KiB, 6 KiB in all, which the dialog must report as
        // FileUtils.formatSize(6 * 1024).
        for (int i = 1; i <= 3; i++) Files.write(new File(cache, i + ".tmp").toPath(), new byte[1024 * i]);
        click("pref_clean_cache");
        assertTrue(dialogText(android.R.id.message).startsWith("检测到" + FileUtils.formatSize(6 * 1024) + "缓存"));
        clickInDialog("清除");
        // The folder itself remains but holds no files.
        assertEquals(0, cache.list().length);
    }

    @Test
    public void linkItems_startTheOtherApp_orToastWithoutOne() {
        openSettings();
        String[][] links = {{"pref_qq_group_1_1", "k%3D100000001", "未安装手机QQ或当前版本不支持"},
                {"pref_qq_group_2_1", "k%3D100000002", "未安装手机QQ或当前版本不支持"},
                {"pref_bilibili_follow", "bilibili://space/10000000", "未安装B站或安装的版本不支持"},
                {"pref_tg_subscribe", "tg:join?invite=EXAMPLEINVITE000000000", "未安装TG或安装的版本不支持"}};
        for (String[] link : links) {
            click(link[0]);
            // Each click must start an activity whose data ends with the expected link part. The
            // intent is consumed, so the next check reads only its own click's intent.
            assertTrue(link[0], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().endsWith(link[1]));
        }
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // so each click must now show its "not installed" toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            // Resetting makes sure the toast read next comes from this click.
            ShadowToast.reset();
            click(link[0]);
            assertEquals(link[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void qrItems_showTheirImage_copyItems_copyTheirCode() {
        openSettings();
        String[][] qrs = {{"pref_aLiPay", "支付宝支付支持庄主"}, {"pref_WeiXin", "微信支付支持庄主"},
                {"pref_red_packet_QC_code", "领取支付宝红包(每天一次，免费互利)"}, {"pref_experience_gold_QC_code", "领取支付宝体验金(每月一次，免费互利)"}};
        for (String[] qr : qrs) {
            click(qr[0]);
            View title = inDialog(qr[1] + "\n需要自行截图扫码\n谢谢支持");
            // The image is expected to be the title's sibling at child index 1 of the same parent.
            ImageView image = (ImageView) ((ViewGroup) title.getParent()).getChildAt(1);
            assertNotNull(qr[0], ((BitmapDrawable) image.getDrawable()).getBitmap());
        }

        // These two rows copy a code to the clipboard instead of opening a dialog; the second one
        // adds a text prefix before its number.
        click("pref_red_packet_code");
        assertEquals("100000003", clipboard());
        click("pref_experience_gold_code");
        assertEquals("体验金100000004", clipboard());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已成功复制支付宝搜索码"));
    }
}
