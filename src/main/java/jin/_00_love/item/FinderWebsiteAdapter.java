/*
 * Binds each FinderWebsite to a grid cell, setting its name text and loading its icon with Glide.
 */
package jin._00_love.item;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import app.util.ActivityTracker;

public class FinderWebsiteAdapter
        extends BaseQuickAdapter<FinderWebsite, BaseViewHolder> {

    public FinderWebsiteAdapter(int layoutResId, List<FinderWebsite> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FinderWebsite item) {
        helper.setText(R.id.tv_name, item.getName());
        // Glide is bound to the tracker's top activity rather than to the view, so loading relies
        // on ActivityTracker having been registered at startup.
        Glide.with(ActivityTracker.getTopActivity())
                .load(item.getIcon())
                .into((ImageView)helper.getView(R.id.iv_icon));
    }
}
