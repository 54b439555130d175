/*
 * Binds each VideoItem to one row of the given layout: the title goes into the name text view, and
 * Glide loads the image URL into the icon view.
 */
package jin._06_video._01_item;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import app.util.ActivityTracker;

public class VideoItemAdapter
        extends BaseQuickAdapter<VideoItem, BaseViewHolder> {

    public VideoItemAdapter(int layoutResId, List<VideoItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, VideoItem item) {
        helper.setText(R.id.tv_name, item.getTitle());
        // The Glide request is tied to whichever activity ActivityTracker reports as the top one
        // when the row is bound, not to the row's own context.
        Glide.with(ActivityTracker.getTopActivity())
                .load(item.getImg())
                .into((ImageView) helper.getView(R.id.iv_icon));
    }
}
