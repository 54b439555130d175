/*
 * Handles a source's detail result for a SearchActivity. On success it closes the progress dialog
 * and opens DetailActivity, passing along both the source and the detail string. On error it
 * closes the dialog and shows an alert.
 */
package jin._05_search;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import app.util.DialogUtils;
import jin._00_love.base.AppConstants;
import callback.DetailCallback;
import source.SearchSource;

class OpenDetailCallback implements DetailCallback {

    final SearchSource source;
    final SearchActivity owner;

    OpenDetailCallback(SearchActivity owner, SearchSource source) {
        this.owner = owner;
        this.source = source;
    }

    @Override
    public void onDetail(String result) {
        DialogUtils.dismissProgress();

        Intent intent = new Intent(owner, DetailActivity.class);
        Bundle bundle = new Bundle();
        // The source must be Serializable for this cast to succeed, and the music sources shown
        // all implement it. DetailActivity receives it under the key iSearch.
        bundle.putSerializable("iSearch", (Serializable) source);
        intent.putExtras(bundle);
        intent.putExtra("detail", result);
        owner.startActivity(intent);
    }

    @Override
    public void onError() {
        DialogUtils.dismissProgress();
        DialogUtils.showAlert("出错", AppConstants.errorTips);
    }

}
