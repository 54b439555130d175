/*
 * Checks SearchActivity, opened from home's search button. It shows one tab per search source,
 * searches the selected source for the submitted keyword and lists its hits. Each source shows
 * only while a preference keyed by its name is on. SearchSourceActivity toggles those switches,
 * and the search screen reacts when the user comes back from it.
 */
package jin._05_search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.preference.PreferenceFragment;
import android.widget.ImageButton;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jin._00_love.base.AppConstants;
import jin._00_love.main.MainActivity;
import source.SearchSource;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Music then video from home's search button; the tab switch searches again, and no hits give the error dialog. */
    @Test
    public void searchListsTheSelectedSourcesHits() {
        SearchActivity search = openSearch(startMain());
        TabLayout tabs = search.findViewById(R.id.source_tab_layout);
        RecyclerView list = search.findViewById(R.id.result_list);

        tab(tabs, "虾米音乐").select();
        search.searchView.setQuery("晴天", true);
        // The search is asynchronous, so the test waits until the list holds exactly the expected
        // hits.
        waitFor(() -> titles(list).equals(Arrays.asList("晴天 - 周杰伦")));

        // Selecting a tab searches again with the keyword still in the view; the video source has
        // no hit for it, so the error dialog shows AppConstants.errorTips.
        tab(tabs, "视频01").select();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(AppConstants.errorTips, dialogText(android.R.id.message));

        search.searchView.setQuery("星际", true);
        waitFor(() -> titles(list).equals(Arrays.asList("星际穿越", "星际牛仔")));
    }

    /** SearchView never submits an empty keyword, so the toast's branch is reached with no source open. */
    @Test
    public void searchWithoutSourceOrKeywordToasts() {
        for (SearchSource source : SearchActivity.sources)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(source.name(), false).commit();
        SearchActivity search = openSearch(startMain());
        assertEquals(0, ((TabLayout) search.findViewById(R.id.source_tab_layout)).getTabCount());
        search.searchView.setQuery("星际", true);
        assertEquals("搜索内容为空或没有搜索源", ShadowToast.getTextOfLatestToast());
    }

    /** The selected tab's source switched off, back by the toolbar arrow: a search ends its loading dialog. */
    @Test
    public void searchOnSwitchedOffTabClosesLoading() {
        SearchActivity search = openSearch(startMain());
        // The tab text doubles as the preference key of its source, which is why findPreference
        // takes it unchanged.
        String selected = ((TabLayout) search.findViewById(R.id.source_tab_layout)).getTabAt(0).getText().toString();
        shadowOf(search).clickMenuItem(R.id.source_settings);
        SearchSourceActivity settings = next(search, SearchSourceActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.ll_preferences);
        ((SwitchPreference) fragment.findPreference(selected)).setChecked(false);
        Toolbar toolbar = settings.findViewById(R.id.toolbar);
        // The toolbar's navigation arrow is its ImageButton child; clicking it finishes the
        // settings screen.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(settings.isFinishing());

        search.searchView.setQuery("星际", true);
        // Searching on the tab whose source is gone must dismiss the loading dialog it opened and
        // fall back to the toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("搜索内容为空或没有搜索源", ShadowToast.getTextOfLatestToast());
    }

    /** Menu → source settings; a switch turned off loses its tab when search opens again. */
    @Test
    public void switchedOffSourceLosesItsTab() {
        MainActivity main = startMain();
        SearchActivity search = openSearch(main);
        shadowOf(search).clickMenuItem(R.id.source_settings);
        SearchSourceActivity settings = next(search, SearchSourceActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.ll_preferences);
        ((SwitchPreference) fragment.findPreference("扣扣音乐")).setChecked(false);
        settings.onBackPressed();
        // Coming back from the settings finishes the search screen, so the tabs are built anew
        // when it is opened again.
        assertTrue(search.isFinishing());

        TabLayout tabs = openSearch(main).findViewById(R.id.source_tab_layout);
        assertNotNull(tab(tabs, "虾米音乐"));
        // tab() gives null when no tab has that text, so the switched-off source is gone while the
        // others stay.
        assertNull(tab(tabs, "扣扣音乐"));
    }
}
