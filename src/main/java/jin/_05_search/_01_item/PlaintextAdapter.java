/*
 * Binds each SearchItem to a list row, showing only its title in the tv_item_plaintext text view
 * of the given layout.
 */
package jin._05_search._01_item;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class PlaintextAdapter extends BaseQuickAdapter<SearchItem, BaseViewHolder> {

    /**
     * layoutResId must contain a view with id tv_item_plaintext, since convert writes each title
     * there.
     */
    public PlaintextAdapter(int layoutResId, List<SearchItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, SearchItem bean) {
        baseViewHolder.setText(R.id.tv_item_plaintext, bean.getTitle());
    }

}
