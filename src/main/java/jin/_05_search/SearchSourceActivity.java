/*
 * Shows a settings screen with one switch for each search source in SearchActivity.sources, so the
 * user can turn each source on or off. Each switch is keyed by its source's name, the same key
 * SearchSource.isOpen reads from the default shared preferences, so toggling a switch changes what
 * isOpen returns. Pressing back closes this screen and also the activity beneath it.
 */
package jin._05_search;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.Stack;

import app.util.ActivityTracker;
import jin._00_love.base.BaseActivity;

public class SearchSourceActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Also close the activity that opened this one
        Stack<Activity> activities = ActivityTracker.getActivities();
        // Takes the second-to-last tracked activity, which is the one directly below this screen.
        // The stack must hold at least two entries, or get throws an index error.
        Activity lastActivity = activities.get(activities.size() - 2);
        lastActivity.finish();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_source);

        setupToolbar();

        // Puts the preference fragment into the ll_preferences container, replacing anything
        // already shown there.
        getFragmentManager().beginTransaction().replace(R.id.ll_preferences, new SourceSettingsFragment()).commit();
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("搜索源设置");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24dp);
            drawable.setColorFilter(getResources().getColor(R.color.checked_text), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's up arrow only finishes this screen, whereas back also closes the previous
        // activity.
        toolbar.setNavigationOnClickListener((v) -> finish());
    }

    public static class SourceSettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_source);

            // The category must exist in preference_source under the key pref_settings, because
            // the switches are added to it.
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("pref_settings");

            preferenceCategory.setTitle("可用的搜索源");

            for (int i = 0; i < SearchActivity.sources.size(); i++) {
                SwitchPreference switchPreference = new SwitchPreference(getActivity());
                // Keying the switch by the source's name ties it to the same preference entry that
                // isOpen reads. Two sources with the same name would therefore share one stored
                // value.
                switchPreference.setKey(SearchActivity.sources.get(i).name());
                // The default is the source's current state, so a switch with no stored value
                // shows what isOpen returns right now.
                switchPreference.setDefaultValue(SearchActivity.sources.get(i).isOpen(getActivity()));
                switchPreference.setTitle(SearchActivity.sources.get(i).name());

                preferenceCategory.addPreference(switchPreference);
            }
        }

    }

}
