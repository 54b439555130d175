/*
 * Callback for a detail lookup started from the home fragment. Both outcomes first dismiss the
 * progress dialog. On success it opens DetailActivity with the fragment's current source and the
 * detail string as extras; on failure it shows an alert with the shared error tips text.
 */
package jin._00_love.main;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import jin._00_love.base.AppConstants;
import jin._05_search.DetailActivity;
import callback.DetailCallback;

import app.util.DialogUtils;

// 搜索结果监听器
class SearchResultListener implements DetailCallback {
    final HomeFragment homeFragment;
    
    
    SearchResultListener(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }
    
    
    @Override
    public void onDetail(String detail) {
        DialogUtils.dismissProgress();
        Intent intent = new Intent(homeFragment.activity, DetailActivity.class);
        Bundle bundle = new Bundle();
        // The cast requires the current source to implement Serializable, or it throws
        // ClassCastException before the activity starts.
        bundle.putSerializable("iSearch", (Serializable) homeFragment.source);
        intent.putExtras(bundle);
        intent.putExtra("detail", detail);
        homeFragment.startActivity(intent);
    }
    
    
    @Override
    public void onError() {
        DialogUtils.dismissProgress();
        DialogUtils.showAlert("出错", AppConstants.errorTips);
    }
}
