/*
 * Checks the finder tab. tapSite switches to it from the bottom navigation, expects a grid of nine
 * sites and taps one cell. The test then reads the BrowserActivity intent that the tap started,
 * whose "finderWebsite" extra carries the chosen site.
 */
package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ui.Screens.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jin._00_love.item.FinderWebsite;

@RunWith(RobolectricTestRunner.class)
public class FinderFragmentTest {

    /** Opens the finder from the bottom navigation and taps site position; returns the intent it starts. */
    static Intent tapSite(MainActivity main, int position, String name) {
        main.findViewById(R.id.FinderFragment).performClick();
        idle();
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        assertEquals(9, grid.getAdapter().getItemCount());
        // layout(grid) runs first so the holder for the position exists; a position with no
        // laid-out row gives null here and a NullPointerException.
        View cell = layout(grid).findViewHolderForAdapterPosition(position).itemView;
        assertEquals(name, ((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
        cell.performClick();
        // getNextStartedActivity also removes the intent from the shadow's queue, so each started
        // intent can be read only once.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void gridOfNineSites_tapOpensBrowserForIt() {
        MainActivity main = startMain();
        Intent intent = tapSite(main, 8, "腾讯视频");

        assertEquals("发现", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        FinderWebsite website = (FinderWebsite) intent.getSerializableExtra("finderWebsite");
        assertEquals("https://3g.v.qq.com/", website.getUrl());
    }
}
