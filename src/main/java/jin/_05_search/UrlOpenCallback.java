/*
 * Acts on a url resolved for DetailActivity, depending on its mediaType. Music urls go straight to
 * the action menu. Video urls go there only if they look like direct m3u8 or mp4 links. Otherwise,
 * share links are copied to the clipboard, and any other page is loaded in a web view whose
 * resource sniffer supplies the media url.
 */
package jin._05_search;

import app.util.AppContext;
import app.util.DialogUtils;
import app.util.ToastUtils;
import jin._00_love.base.AppConstants;
import jin._04_browser.QuateNoWebView;
import callback.UrlCallback;

class UrlOpenCallback implements UrlCallback {

    final DetailActivity activity;

    UrlOpenCallback(DetailActivity detailActivity) {
        activity = detailActivity;
    }

    @Override
    public void onUrl(String url) {
        // A mediaType other than music or video does nothing.
        switch (activity.mediaType) {
            case "music":
                activity.showActionMenu(url);
                break;

            case "video":
                // Matches links that end in the extension or carry it before a query string, such
                // as a.mp4?t=1.
                if (url.endsWith(".m3u8") || url.contains(".m3u8?") || url.endsWith(".mp4") || url.contains(".mp4?"))
                    activity.showActionMenu(url);
                else {
                    if (url.contains("/share/")) {
                        AppContext.copyToClipboard(url);
                        ToastUtils.showSafely("复制成功\n请自行使用浏览器打开");
                    } else
                        // Load the page in a web view and sniff the real media url from it
                        QuateNoWebView.getInstance(activity).withResourceSniffer((view, mediaUrl) -> {
                            // Loading a blank page stops the sniffed page once a media url has
                            // been found.
                            view.loadUrl("about:blank");
                            activity.showActionMenu(mediaUrl);
                        }).loadUrl(url);
                }
                break;
        }
    }

    @Override
    public void onError() {
        DialogUtils.showAlert("出错", AppConstants.errorTips);
    }

}
