/*
 * Hides a floating action button while the list scrolls down and shows it on scroll up, waiting
 * for a small accumulated distance so that tiny movements do not toggle it.
 */
package jin._02_downloader.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HideFabOnScrollListener extends RecyclerView.OnScrollListener {
    private FloatingActionButton fab;
    private int scrolledDistance = 0;
    private boolean visible = true;

    public HideFabOnScrollListener(FloatingActionButton fab) {
        this.fab = fab;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Only movement toward the other state is added: while visible, dy 2 and then dy 2 sum to
        // 4, which is above 3, so the button hides and the sum resets to 0.
        if ((visible && dy > 0) || (!visible && dy < 0)) {
            scrolledDistance += dy;
        }
        if (scrolledDistance > 3 && visible) {
            visible = false;
            if (fab != null) fab.hide();
            scrolledDistance = 0;
        } else if (scrolledDistance < -3 && !visible) {
            visible = true;
            if (fab != null) fab.show();
            scrolledDistance = 0;
        }
    }
}
