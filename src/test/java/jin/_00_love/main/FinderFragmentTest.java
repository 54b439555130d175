package jin._00_love.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jin._00_love.item.FinderWebsite;

@RunWith(RobolectricTestRunner.class)
public class FinderFragmentTest {

    /** Opens the finder from the bottom navigation and taps site position; returns the intent it starts. */
    static Intent tapSite(MainActivity main, int position, String name) {
        main.findViewById(R.id.FinderFragment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        assertEquals(9, grid.getAdapter().getItemCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(name, ((TextView) cell.findViewById(R.id.tv_name)).getText().toString());
        cell.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    static MainActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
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
