package jin._05_search;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import app.util.DialogUtils;
import jin._00_love.base.AppConstants;
import callback.DetailCallback;
import source.SearchSource;

/**
 * Opens DetailActivity with the source under "iSearch" and the detail JSON under "detail".
 */
class OpenDetailCallback implements DetailCallback {

    final SearchSource source;
    final SearchActivity$3 owner;

    OpenDetailCallback(SearchActivity$3 owner, SearchSource source) {
        this.owner = owner;
        this.source = source;
    }

    @Override
    public void onDetail(String result) {
        // Closes the progress dialog before navigating or showing the error.
        DialogUtils.dismiss();

        Intent intent = new Intent(owner.activity, DetailActivity.class);
        Bundle bundle = new Bundle();
        // The cast needs a concrete source that implements Serializable, as the music sources do.
        bundle.putSerializable("iSearch", (Serializable) source);
        intent.putExtras(bundle);
        intent.putExtra("detail", result);
        owner.activity.startActivity(intent);
    }

    @Override
    public void onError() {
        DialogUtils.dismiss();
        DialogUtils.show("出错", AppConstants.errorTips);
    }

}
