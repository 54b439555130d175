/*
 * Shows the detail page for one search result, built from the "detail" JSON extra. The title goes
 * to the toolbar, and the "text" summary is folded to three lines behind an arrow icon that
 * toggles it. Each "downList" entry becomes a tab, and its "downListInfo" episodes fill the list.
 * Tapping an episode records selectedIndex and fileName, then passes the item's JSON to the
 * SearchSource from the "iSearch" extra. showActionMenu acts on a url by mediaType: music is sent
 * or downloaded at once, and video gets a menu of play, download and copy actions. The menu's
 * subscribe action saves the raw detail JSON as a ".video" file.
 */
package jin._05_search;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import app.util.AppContext;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.ToastUtils;
import app.util.UrlSender;
import jin._00_love.base.AppConstants;
import jin._00_love.base.BaseActivity;
import jin._02_downloader.dialog.AddTaskDialog;
import jin._03_player.JZDataSource;
import jin._03_player.Jzvd;
import jin._05_search._01_item.PlaintextAdapter;
import jin._05_search._01_item.SearchItem;
import source.SearchSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity{
    /**
     * Holds "type" from the detail JSON; showActionMenu acts only on "music" and "video", and
     * subscribing is allowed only for "video".
     */
    String mediaType;
    String title;
    /**
     * Set on each episode tap as title + "$" + episode name; it names the browser page and the
     * ".mp4" download.
     */
    String fileName;
    /**
     * The raw JSON is kept so a subscription can write it out unchanged.
     */
    String detailJson;
    JSONObject detailObject;

    private RecyclerView recyclerView;

    /**
     * Holds the episodes of the current tab; loadItems clears and refills it, and the click
     * listener reads it by position, so it must stay the adapter's list.
     */
    private List<SearchItem> items = new ArrayList<>();
    /**
     * Index into downList, set from the tapped tab's tag, which is its position; it stays 0 when
     * the tab bar is hidden.
     */
    private int selectedTab = 0;//记录选中的选项卡
    /**
     * Position of the last tapped episode in the current tab; it goes with selectedTab to the
     * built-in player.
     */
    private int selectedIndex;//记录选中的剧集

    private boolean expanded;//简介是否展开
    /**
     * Keeps the TextCollapser so the summary's click handler can repost the same task after
     * flipping expanded.
     */
    private Runnable textTask;//简介折叠任务

    /**
     * 操作菜单
     * @param url 资源链接
     */
    final void showActionMenu(String url){
        // These are parallel lists: the label at index i runs the listener at index i, so every
        // add must stay paired.
        List<String> items = new ArrayList<>();
        List<DialogUtils.ItemListener> listeners = new ArrayList<>();
        switch (mediaType){
            case "music":
                // Slashes become "$" so the title can serve as one file name, then it is cut to 35
                // characters; a 50-character title keeps its first 35.
                String musicFileName = title.replace("/", "$");
                int len = 35;
                if (musicFileName.length() > len)
                    musicFileName = musicFileName.substring(0, len);
                boolean singerAfter = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_song_singer", false);

                // Only the first " - " counts. With pref_song_singer on, "Song - Singer" becomes
                // "Singer - Song", and the +3 skips the separator.
                if (singerAfter && musicFileName.contains(" - "))
                    musicFileName = musicFileName.substring(musicFileName.indexOf(" - ") + 3) + " - " + musicFileName.substring(0, musicFileName.indexOf(" - "));

                // A url holding the %title% placeholder is sent with the name filled in, instead
                // of being downloaded.
                if (url.contains("%title%")) {
                    UrlSender.send(url.replace("%title%", musicFileName));
                } else {
                    String ext = FileUtils.getExtension(url);
                    // With no extension found, the method returns without any dialog or message.
                    if (ext == null)
                        return;

                    String suffix = FileUtils.getExtension(ext);
                    // A null result leaves the file name without a suffix.
                    if (suffix == null)
                        suffix = "";
                    AddTaskDialog.getInstance().show(url, musicFileName + suffix);
                }
                break;
            case "video":
                items.add("调用内置播放器播放");
                listeners.add(() -> {
                    // The built-in player gets the whole detail object plus the tab and episode
                    // indices, not the url.
                    Jzvd.startFullscreenDirectly(DetailActivity.this, Jzvd.class, new JZDataSource(detailObject, selectedTab, selectedIndex));
                });
                items.add("调用MX播放");
                listeners.add(() -> {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "video/*");
                        // This targets one external player by explicit package and activity; if
                        // that app is missing, startActivity throws and the toast below is shown.
                        intent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.pro.ActivityScreen");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        DetailActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.showSafely("你可能没安装MX播放器专业版");
                        e.printStackTrace();
                    }
                });
                items.add("调用浏览器播放");
                listeners.add(() -> {//浏览器播放
                    // The folder is created under the storage root before a.html is written into it.
                    File appDir = new File(AppConstants.storagePath + "/QuateNo");
                    if (!appDir.exists() && !appDir.mkdirs()) {
                        ToastUtils.showSafely("文件夹 /QuateNo 创建失败，请重试");
                        return;
                    }

                    //尝试使用流链接创建html文件
                    try {
                        // A minimal page with a full-size autoplay video tag; {title} and {src}
                        // are placeholders replaced on the next line.
                        String content = "<!DOCTYPE html>" +
                                "<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                                "<head>" +
                                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>" +
                                "<title>{title}</title>" +
                                "</head>" +
                                "<body>" +
                                "<div id=\"a1\" class=\"content\" style=\"\">" +
                                " <video src=\"{src}\" controls=\"controls\" autoplay=\"autoplay\" width=\"100%\" height=\"100%\" poster=\"image/loading_wap.gif\"></video>" +
                                "</div>" +
                                "</body>" +
                                "</html>";
                        // Both values are HTML-escaped, so quotes or angle brackets in the url or
                        // name stay inside the title and the src attribute.
                        content = content.replace("{title}", TextUtils.htmlEncode(fileName)).replace("{src}", TextUtils.htmlEncode(url));
                        // append=false overwrites the same a.html on every play, so only the
                        // latest video page exists.
                        try (BufferedWriter bw = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(AppConstants.storagePath + "/QuateNo/a.html", false)))) {
                            bw.write(content);
                        }
                    } catch (Exception e) {
                        ToastUtils.showSafely("文件 /QuateNo/a.html 创建失败，请重试");
                        e.printStackTrace();
                        return;
                    }

                    //文件创建完成, 使用浏览器播放
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The file is turned into a Uri through FileUtils.getUri; if no app
                        // handles it, the exception ends in the toast below.
                        intent.setData(FileUtils.getUri(intent, new File(AppConstants.storagePath + "/QuateNo/a.html")));
                        DetailActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        ToastUtils.showSafely("你可能没安装浏览器");
                        e.printStackTrace();
                    }
                });
                items.add("下载视频");
                listeners.add(() -> {
                    AddTaskDialog.getInstance().show(url, fileName + ".mp4");
                });
                items.add("复制视频链接");
                listeners.add(() -> {
                    AppContext.copyToClipboard(url);
                    ToastUtils.showSafely("复制成功");
                });

                DialogUtils.showItems("VIDEO", items, listeners);
                break;
            // Other media types ignore the url.
            default:
                break;
        }
    }

    /**
     * 系统back按钮处理
     */
    @Override
    public void onBackPressed() {
        // When Jzvd.backPress returns true, the press ends there and the activity stays open.
        if (Jzvd.backPress())
            return;

        // All videos are released before finishing, so playback does not outlive the screen.
        Jzvd.releaseAllVideos();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        initToolbar();

        Intent intent = getIntent();
        detailJson = intent.getStringExtra("detail");
        SearchSource source = (SearchSource) intent.getSerializableExtra("iSearch");

        // Any missing key throws JSONException, which skips the rest of the setup; the toolbar
        // then keeps "详情" and the list stays empty.
        try {
            detailObject = new JSONObject(detailJson);
            mediaType = detailObject.getString("type");
            title = detailObject.getString("title");
            String text = detailObject.getString("text");

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(title);

            //文本部分优化，简介过长折叠效果
            final TextView textView = findViewById(R.id.text);
            // The listener waits for the first layout so the TextView has its width. It sets the
            // full text, posts the collapser to run after that text is laid out, and then removes
            // itself so this happens once.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.setText(text);
                    textTask = new TextCollapser(textView, text);
                    textView.post(textTask);
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            //章节部分
            final TabLayout tabLayout = findViewById(R.id.tab_layout);
            recyclerView = findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
            recyclerView.addItemDecoration(new DividerItemDecoration(DetailActivity.this, DividerItemDecoration.VERTICAL));

            // Each entry is one source tab that carries a "title" and a "downListInfo" array.
            final JSONArray downList = detailObject.getJSONArray("downList");
            // With a single entry the tab bar is hidden and selectedTab stays 0; with several,
            // each tab's tag holds its index for the listener.
            if (downList.length() == 1)
                tabLayout.setVisibility(View.GONE);
            else {
                for (int i = 0; i < downList.length(); i++) {
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setText(downList.getJSONObject(i).getString("title"));
                    tab.setTag(i);
                    tabLayout.addTab(tab);
                }
            }

            // The listener is attached after the tabs are added, so the automatic selection of the
            // first tab loads nothing; the call below does the first load.
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {//tab监听
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    selectedTab = (Integer) tab.getTag();
                    loadItems(downList, source);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Loads the episodes of tab 0.
            loadItems(downList, source);

            textView.setFocusableInTouchMode(true);
            textView.setFocusable(true);
            tabLayout.setFocusableInTouchMode(true);
            tabLayout.setFocusable(true);
            recyclerView.setFocusableInTouchMode(true);
            recyclerView.setFocusable(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (textTask != null)
            textTask = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The subscription file is named after the title. It is checked before the media type, so
        // a duplicate is reported even for a non-video item.
        File subscriptionFile = new File(AppConstants.storagePath + "/QuateNo/Video/Online/" + title + ".video");
        if (subscriptionFile.exists()){
            ToastUtils.showSafely("该订阅已存在");
            return true;
        }

        if (!"video".equals(mediaType)) {
            ToastUtils.showSafely("只能订阅视频");
            return true;
        }

        // The folder is created and the file written only after the user confirms.
        DialogUtils.showConfirm("通知", "是否添加到订阅", "是", "否", new DialogUtils.ConfirmListener() {
            @Override
            public void onConfirm() {
                File appDir = new File(AppConstants.storagePath + "/QuateNo/Video/Online");
                if (!appDir.exists() && !appDir.mkdirs()) {
                    ToastUtils.showSafely("文件夹 /QuateNo/Video/Online 创建失败，请重试");
                    return;
                }
                try {
                    String subscriptionPath = subscriptionFile.getCanonicalPath();
                    String onlineDirPath = new File(AppConstants.storagePath + "/QuateNo/Video/Online").getCanonicalPath();
                    // Canonical paths resolve "..", so a title whose path separators lead outside
                    // Online/ fails this prefix test and nothing is written. The trailing
                    // separator keeps a sibling folder such as "Online2" from matching.
                    if (!subscriptionPath.startsWith(onlineDirPath + File.separator)) {
                        ToastUtils.showSafely("添加失败");
                        return;
                    }
                    try (BufferedWriter bw = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(subscriptionPath, false)))) {
                        bw.write(detailJson);
                    }
                    Toast.makeText(DetailActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    e.printStackTrace();
                    ToastUtils.showSafely("添加失败");
                }
            }

            @Override
            public void onCancel() {

            }
        });
        // Returns true for every item, whether or not the dialog was shown.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Jzvd pauses and resumes along with the activity.
        Jzvd.goOnPlayOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Jzvd.goOnPlayOnResume();
    }

    /**
     * Sets a placeholder title, which onCreate replaces once the detail parses, and a white back
     * arrow that finishes the activity.
     */
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("详情");
        setSupportActionBar(toolbar);

        //actionbar 左上返回键
        if (getSupportActionBar() != null) {
            //返回键
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.sol_arrow_left_24px);
            // SRC_ATOP tints the arrow white while keeping its shape.
            drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            //是否显示返回键
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * 加载章节内容
     */
    private void loadItems(JSONArray downList, SearchSource source){
        try {
            PlaintextAdapter adapter;
            items.clear();
            // A bad index or a missing key throws JSONException, which is caught below after items
            // has already been cleared.
            JSONObject currentTab = downList.getJSONObject(selectedTab);
            JSONArray downListInfo = currentTab.getJSONArray("downListInfo");
            for (int i = 0; i < downListInfo.length(); i++){
                JSONObject item = downListInfo.getJSONObject(i);
                String name = item.getString("name");
                // Each row shows "name" and carries the whole item JSON as the data later passed
                // to urlHandle.
                items.add(new SearchItem(name, item.toString()));
            }
            adapter = new PlaintextAdapter(R.layout.item_search, items);
            adapter.openLoadAnimation(5);
            adapter.isFirstOnly(false);
            // showActionMenu reads fileName, selectedTab and selectedIndex, so they are set before
            // the source handles the item.
            adapter.setOnItemClickListener((adp, view, position) -> {
                selectedIndex = position;
                fileName = title + "$" + items.get(position).getTitle();
                source.urlHandle(this, items.get(position).getData(), new UrlOpenCallback(this));
            });
            recyclerView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Folds or unfolds the summary according to the outer expanded flag; the same instance is
     * reposted on every click.
     */
    private class TextCollapser implements Runnable{
        private TextView textView;
        private String text;

        TextCollapser(TextView textView, String text){
            this.textView = textView;
            this.text = text;
        }

        @Override
        public void run() {
            // There is nothing to fold for a null view or empty text.
            if (textView == null || TextUtils.isEmpty(text))
                return;
            collapse();
        }

        /**
         * 简介折叠逻辑 超过3行隐藏
         */
        private void collapse(){
            // getLayout is null before layout, which is why the global layout listener posts this
            // task rather than running it directly.
            final Layout layout = textView.getLayout();
            final int lineCount = textView.getLineCount();
            try {
                if (expanded) {
                    // When expanded, the full text gets the same spacer so the up arrow sits at
                    // its end.
                    setTextWithIcon(text + "\u3000 ", true);
                } else {
                    // A summary of three lines or fewer is left as it is, with no icon and no
                    // click handler.
                    if (lineCount > 3) {//行数大于3折叠
                        StringBuilder s = new StringBuilder();
                        for (int i = 0; i < 3; i++){
                            // Joins the first three visual lines, using the offsets of the current
                            // layout.
                            s.append(textView.getText().subSequence(layout.getLineStart(i), layout.getLineEnd(i)));
                        }
                        // The last three characters give way to "...", then an ideographic space
                        // and a plain space whose slot the arrow takes. For example, 60 characters
                        // across three lines keep 57 plus the marker.
                        setTextWithIcon(s.toString().substring(0, s.length() - 3) + "...\u3000 ", false);
                        // Each click flips expanded and reposts this task, so one click shows the
                        // full text with an up arrow and the next folds it again.
                        textView.setOnClickListener(v -> {
                            expanded = !expanded;
                            textView.post(textTask);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The parameter shadows the outer expanded flag and picks the arrow: up when true, down
         * when false.
         */
        private void setTextWithIcon(String content, boolean expanded){
            SpannableString spanText = new SpannableString(content);
            //每次先修改drawable的bounds
            Drawable arrowDrawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and up passes a null theme; older versions use the overload without one.
                arrowDrawable = getResources().getDrawable(expanded ? R.drawable.drawable_up_arrow : R.drawable.drawable_down_arrow, null);
            } else {
                arrowDrawable = getResources().getDrawable(expanded ? R.drawable.drawable_up_arrow : R.drawable.drawable_down_arrow);
            }
            // ImageSpan draws the drawable within its bounds, so they are set to the minimum size
            // each time.
            arrowDrawable.setBounds(0, 0, arrowDrawable.getMinimumWidth(), arrowDrawable.getMinimumHeight());
            ImageSpan arrowSpan = new ImageSpan(arrowDrawable, ImageSpan.ALIGN_BASELINE);
            // The span covers only the last character, the trailing space, so the arrow is drawn
            // in its place.
            spanText.setSpan(arrowSpan, content.length() - 1, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spanText);
        }
    }
}
