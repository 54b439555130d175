/*
 * Shows the FinderWebsite passed under the "finderWebsite" extra in a QuateNoWebView and, when the
 * view sniffs a media URL, offers a dialog to play it fullscreen, download it or copy it. The back
 * key goes first to the video player, then to web history, and only then releases all videos and
 * closes. The menu reloads the page through the shared QuateNoWebView to sniff again, and
 * onDestroy tears the page's view down.
 */
package jin._00_love.main;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jin._00_love.base.BaseActivity;
import jin._00_love.item.FinderWebsite;
import jin._02_downloader.dialog.AddTaskDialog;
import jin._03_player.Jzvd;
import jin._04_browser.QuateNoWebView;

import app.util.AppContext;
import app.util.ToastUtils;

public class BrowserActivity extends BaseActivity {

    private FinderWebsite website;
    private QuateNoWebView webView;

    @Override
    public void onBackPressed() {
        // A true result means the player consumed the press, so neither web history nor finishing
        // runs.
        if (Jzvd.backPress()) {
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            Jzvd.releaseAllVideos();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        // The extra must be present, since initToolbar and loadUrl both dereference website.
        website = (FinderWebsite) getIntent().getSerializableExtra("finderWebsite");

        initToolbar();

        webView = findViewById(R.id.webView);
        // Progress bar, JS bridge and sniffer are wired before loadUrl so the first page load
        // already reports to them.
        webView.setProgressBarId(R.id.progressBar);
        webView.attachJsBridge(this);
        webView.setResourceSniffing((view, url) -> showSniffDialog(url));
        webView.loadUrl(website.getUrl());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // Blanks the page, detaches the view from its parent, clears its cache and destroys
            // it; the field is then nulled so the check skips this block if it is reached again.
            webView.loadDataWithBaseURL(null, "", "html", "utf-8", null);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item reloads the current URL in the shared QuateNoWebView; on the first sniffed URL
        // that view is blanked to stop loading and the dialog is shown.
        QuateNoWebView.getInstance(this)
                .withResourceSniffer((view, url) -> {
                    view.loadUrl("about:blank");
                    showSniffDialog(url);
                })
                .loadUrl(webView.getUrl());
        // Returning true marks every menu item as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player's pause and resume hooks are called alongside the activity's own.
        Jzvd.goOnPlayOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Jzvd.goOnPlayOnResume();
    }


    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(website.getName());

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
            drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Unlike onBackPressed, the toolbar arrow finishes at once, skipping web history and the
        // video release.
        toolbar.setNavigationOnClickListener(view -> finish());
    }


    private void showSniffDialog(final String url) {
        // The title is read when the dialog opens and reused for the button labels, the player
        // title and the download file name.
        final String title = webView.getTitle();
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER);
        ll.setPadding(50, 50, 50, 50);

        // The dialog is built before the buttons so their click handlers can close it.
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("嗅探成功")
                .setView(ll)
                .setNegativeButton("取消", (dialog1, which) -> dialog1.dismiss())
                .create();

        Button playButton = new MaterialButton(this);
        playButton.setText("观看视频：" + title);
        playButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        playButton.setOnClickListener(v -> {
            Jzvd.startFullscreenDirectly(this, Jzvd.class, url, title);
            dialog.dismiss();
        });
        ll.addView(playButton);
        Button downloadButton = new MaterialButton(this);
        downloadButton.setText("下载视频：" + title);
        downloadButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        downloadButton.setOnClickListener(v -> {
            // For a page titled Demo the task is offered as Demo.mp4.
            AddTaskDialog.getInstance().show(url, title + ".mp4");
            dialog.dismiss();
        });
        ll.addView(downloadButton);

        Button copyButton = new MaterialButton(this);
        copyButton.setText("复制视频链接");
        copyButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Copying leaves the dialog open, unlike play and download.
        copyButton.setOnClickListener(v -> {
            AppContext.copyToClipboard(url);
            ToastUtils.showSafely("复制成功");
        });
        ll.addView(copyButton);

        dialog.show();
    }

}
