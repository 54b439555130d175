/*
 * Confirm listener for one entry of the home list. On confirm it reads the ChannelLink at the
 * stored adapter position and passes a path to FileUtils.processPath: a .video path derived from
 * the name for online entries, or the entry's URL otherwise. It then sets the home fragment's page
 * to 2 and calls loadData. The position is only read at confirm time, so it must still index the
 * adapter's data when the user answers.
 */
package jin._00_love.main;

import com.chad.library.adapter.base.BaseQuickAdapter;

import jin._00_love.base.AppConstants;
import jin._00_love.item.ChannelLink;

import app.util.DialogUtils;
import app.util.FileUtils;

// 列表项确认回调
class OpenItemCallback implements DialogUtils.ConfirmListener {
    final HomeFragment homeFragment;
    final BaseQuickAdapter adapter;
    final int position;
    
    
    OpenItemCallback(HomeFragment homeFragment, BaseQuickAdapter adapter, int position) {
        this.homeFragment = homeFragment;
        this.adapter = adapter;
        this.position = position;
    }
    
    
    @Override
    public void onConfirm() {
        // The adapter's data must hold ChannelLink objects, or this cast fails.
        ChannelLink channelLink = (ChannelLink) adapter.getData().get(position);
        
        // Example: "abc[在线]" maps to storagePath + "/QuateNo/Video/Online/abc.video". replace changes
        // every occurrence, not only the suffix.
        if (channelLink.getName().endsWith("[在线]")) {
            // 在线项对应本地的 .video 文件
            FileUtils.processPath(
                    AppConstants.storagePath +
                            "/QuateNo/Video/Online/" + channelLink.getName().replace("[在线]", ".video"), true);
        } else {
            // 本地文件
            FileUtils.processPath(channelLink.getUrl(), true);
        }
        
        // 切换到第 2 页并重新加载
        homeFragment.page = 2;
        homeFragment.loadData();
    }
    
    
    @Override
    public void onCancel() {}
    
}
