/*
 * Confirm listener for the cache-clearing dialog: on confirm it passes the .Cache folder under the
 * current AppConstants.storagePath to FileUtils.processPath with true, and cancel does nothing.
 */
package jin._00_love.main;

import jin._00_love.base.AppConstants;

import app.util.DialogUtils;
import app.util.FileUtils;

// 清除缓存回调
class ClearCacheCallback implements DialogUtils.ConfirmListener {
    ClearCacheCallback(SettingFragment.SettingPreferenceFragment settingPreferenceFragment) {}
    
    
    @Override
    public void onConfirm() {
        FileUtils.processPath(AppConstants.storagePath + "/QuateNo/.Cache/", true);
    }
    
    
    @Override
    public void onCancel() {}
}
