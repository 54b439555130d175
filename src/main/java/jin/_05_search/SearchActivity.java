/*
 * Lets the user type a query and search one chosen site at a time. Tabs are built from the fixed
 * sources list, keeping only the sources whose isOpen is true. A tab's text is its source's name,
 * which is how the source is found again. Submitting the query, or switching tabs while a query is
 * present, runs performSearch: it shows a progress dialog and searches the matching source.
 * Results fill the list, and tapping one asks that source for details through OpenDetailCallback.
 * The options menu holds the SearchView and opens SearchSourceActivity.
 */
package jin._05_search;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.search.suggest.SuggestLoader;
import app.source.sites.DazahuiSource;
import app.source.sites.YzysSource;
import app.util.DialogUtils;
import app.util.ToastUtils;
import jin._00_love.base.AppConstants;
import jin._00_love.base.BaseActivity;
import jin._05_search._01_item.PlaintextAdapter;
import jin._05_search._01_item.SearchItem;
import callback.SearchCallback;
import music.BaiduMusicSource;
import music.KugouMusicSource;
import music.KuwoMusicSource;
import music.MiguMusicSource;
import music.XiamiSource;
import music.NeteaseMusicSource;
import music.QqMusicSource;
import sites.BajieziyuanSource;
import sites.CzhiziVideoSource;
import sites.DbzyzSource;
import sites.GaoqingVideoSource;
import sites.HakuVideoSource;
import sites.KubozySource;
import sites.TaoSloveSource;
import sites.OkokzySource;
import sites.ZyxSource;
import sites.CaijiSource;
import sites.Subo8988Source;
import sites.WolongzySource;
import sites.YongjiuVideoSource;
import sites.ZiyuanpianSource;
import sites.Zy131VideoSource;
import sites.Zy605VideoSource;
import sites.ZuidaVideoSource;
import sites.ZuixinzySource;
import source.SearchSource;

public class SearchActivity extends BaseActivity{
    /**
     * Assigned in onCreateOptionsMenu; the tab listener reads its current text.
     */
    SearchView searchView;
    private RecyclerView resultList;

    /**
     * The latest text, updated on every keystroke and on submit; an empty string blocks searching.
     */
    private String query = "";
    /**
     * Name of the selected tab's source; it stays empty when no source is open.
     */
    private String selectedSource = "";

    /**
     * The order here is the tab order. Matching is done by name(), so names act as keys.
     * Arrays.asList gives a fixed-size list, and being public and static it is shared by every
     * instance.
     */
    public static List<SearchSource> sources = Arrays.asList(
            new DazahuiSource(),
            new YzysSource(),
            new TaoSloveSource(),
            new OkokzySource(),
            new ZyxSource(),
            new CaijiSource(),
            new BajieziyuanSource(),
            new ZuixinzySource(),
            new DbzyzSource(),
            new Subo8988Source(),
            new WolongzySource(),
            new KubozySource(),
            new ZiyuanpianSource(),
            new ZuidaVideoSource(),
            new YongjiuVideoSource(),
            new CzhiziVideoSource(),
            new Zy131VideoSource(),
            new Zy605VideoSource(),
            new GaoqingVideoSource(),
            new HakuVideoSource(),
            new QqMusicSource(),
            new NeteaseMusicSource(),
            new KugouMusicSource(),
            new KuwoMusicSource(),
            new MiguMusicSource(),
            new XiamiSource(),
            new BaiduMusicSource()
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initToolbar();

        resultList = findViewById(R.id.result_list);
        resultList.setLayoutManager(new GridLayoutManager(this, 1));
        resultList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        setupSourceTabs();
    }

    /**
     * 配置搜索源选项卡
     */
    private void setupSourceTabs() {
        final TabLayout tabLayout = findViewById(R.id.source_tab_layout);

        for (int i = 0; i < sources.size(); i++) {
            // Closed sources get no tab. isOpen is checked again at search time, so a source
            // closed later is skipped there too.
            if (sources.get(i).isOpen(this)) {
                TabLayout.Tab tab = tabLayout.newTab();
                tab.setText(sources.get(i).name());
                tabLayout.addTab(tab);
            }
        }

        // The first tab is selected as it is added, before the listener below exists, so its name
        // is stored here by hand.
        if (tabLayout.getTabCount() > 0)
            selectedSource = Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getText()).toString();

        //添加选项卡监听
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs re-reads the SearchView's text and searches at once only when it
                // is non-empty.
                selectedSource = Objects.requireNonNull(tab.getText()).toString();
                query = searchView.getQuery().toString();
                if (!query.equals(""))
                    performSearch();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * 根据选项卡内容执行搜索
     */
    private void performSearch() {
        // No query and no open source both lead to the same toast.
        if (query.equals("") || selectedSource.equals("")) {
            ToastUtils.showSafely("搜索内容为空或没有搜索源");
            return;
        }

        // Each matching source closes the loading dialog in onResult or onError.
        DialogUtils.showProgress("加载中...");

        boolean searched = false;
        for (final SearchSource source : sources) {
            // Both the name and isOpen must match. Sources that share a name would each search,
            // and whichever result arrives last replaces the list.
            if (source.name().equals(selectedSource) && source.isOpen(SearchActivity.this)) {//匹配选项卡名称 与 搜索站点名称
                searched = true;
                source.search(SearchActivity.this, query, new SearchCallback() {
                    @Override
                    public void onResult(List<SearchItem> result) {
                        // A new adapter is built for each result set, and each row's data is
                        // handed to detail when tapped.
                        BaseQuickAdapter adapter = new PlaintextAdapter(R.layout.item_search, result);
                        adapter.openLoadAnimation(5);
                        adapter.isFirstOnly(false);
                        adapter.setOnItemClickListener((adp, view, position) -> {
                            // OpenDetailCallback gets this same source, so the details come from
                            // the site that gave the result.
                            DialogUtils.showProgress("加载中...");
                            source.detail(SearchActivity.this, result.get(position).getData(), new OpenDetailCallback(SearchActivity.this, source));
                        });
                        resultList.setAdapter(adapter);

                        DialogUtils.dismissProgress();
                    }

                    @Override
                    public void onError() {
                        DialogUtils.dismissProgress();
                        // The alert shows the shared AppConstants.errorTips text.
                        DialogUtils.showAlert("出错", AppConstants.errorTips);
                    }
                });
            }
        }
        // The tab's source was switched off after the tabs were built: nothing closes the dialog.
        if (!searched) {
            DialogUtils.dismissProgress();
            ToastUtils.showSafely("搜索内容为空或没有搜索源");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // The SearchView starts collapsed to an icon; the submit button and the keyboard's search
        // key both submit.
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);//软键盘搜索键
        searchView.setIconified(true);//开始显示搜索图标
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();//获取焦点，弹出输入法
        searchView.setQueryHint("请输入关键字");

        //设置搜索text字体颜色
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.gray));
        searchEditText.setTextColor(ContextCompat.getColor(this, R.color.white));

        //添加数据监听
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Keeps query current for performSearch. Suggestions are fetched for non-empty
                // text, but the callback drops them.
                query = newText;
                if (!newText.equals("")) {
                    SuggestLoader.loadSuggestions(SearchActivity.this, newText, suggestions -> {
                        //结果未使用
                    });
                }
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();//软键盘取消
                // The parameter shadows the field, hence the explicit SearchActivity.this.
                SearchActivity.this.query = query;
                performSearch();//提交搜索
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item opens the source settings screen; the back arrow is handled instead
        // by the toolbar's navigation listener set in initToolbar.
        startActivity(new Intent(this, SearchSourceActivity.class));
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the title and a white back arrow that finishes the activity, the same setup
     * DetailActivity uses.
     */
    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("资源搜索");
        setSupportActionBar(toolbar);

        //actionbar 左上返回键
        if (getSupportActionBar() != null) {
            //返回键
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.sol_arrow_left_24px);
            drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            //是否显示返回键
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }
}
