/*
 * Builds a text picture of the first screen by reading views straight from the started
 * MainActivity: the toolbar title, each bottom-navigation item's title, each home tab's label, and
 * the name of every ChannelLink row in the subscribe list.
 */
package jin._00_love.main;

import static ui.Screens.startMain;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import jin._00_love.item.ChannelLink;
import standin.SiteServer;

/**
 * The app's start (README): runs the application class and MainActivity under Robolectric with
 * storage permission granted and the stand-in sites up, then prints the first screen. Not part of
 * the test run (its name is not a test name); -Dstorage names the folder the app sees as storage.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // The sites are started before the activity, so any request the activity makes while
        // starting finds the server already up.
        SiteServer.start();
        // Storage is redirected only when -Dstorage is given; otherwise Robolectric's own external
        // storage directory stays in place.
        if (System.getProperty("storage") != null) {
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));
        }
        MainActivity activity = startMain();

        StringBuilder screen = new StringBuilder("\n== MainActivity ==\n");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        screen.append("toolbar: ").append(toolbar.getTitle()).append('\n');
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        screen.append("bottom navigation:");
        for (int i = 0; i < menu.size(); i++) {
            screen.append(" [").append(menu.getItem(i).getTitle()).append(']');
        }
        TabLayout tabs = activity.findViewById(R.id.tabs);
        screen.append("\nhome tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append(" [").append(tabs.getTabAt(i).getText()).append(']');
        }
        screen.append("\nsubscribe list:\n");
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The adapter is read through the raw BaseQuickAdapter type and each entry is cast to
        // ChannelLink, so a list holding any other item type fails with ClassCastException.
        for (Object item : ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData()) {
            screen.append("  ").append(((ChannelLink) item).getName()).append('\n');
        }
        System.out.println(screen);
    }
}
