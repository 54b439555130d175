/*
 * Binds each ChannelLink to a list row by showing only its name; the URL is never put on screen.
 */
package jin._00_love.item;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class PlaintextAdapter
        extends BaseQuickAdapter<ChannelLink, BaseViewHolder> {

    public PlaintextAdapter(int layoutResId, List<ChannelLink> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ChannelLink item) {
        helper.setText(R.id.tv_name, item.getName());
    }
}
