/*
 * Shows video listings from one of a fixed list of video sources, under a tab row made of a fixed
 * "订阅" tab followed by the tabs that the current source names. initViews picks the first source
 * and runs setupTabs, setupAdapter and loadData in that order. Selecting a tab reruns the last
 * two, and choosing a source from the options menu reruns all three. The shared currentTab and
 * page fields decide which adapter is built and what loadData fetches. The "订阅" tab lists files
 * found in local storage in a one-column list; every other tab pages through source.main results
 * in a three-column grid.
 */
package jin._00_love.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.source.base.VideoSource;
import app.source.callback.ResultCallback;
import app.source.sites.DazahuiSource;
import app.source.sites.YzysSource;
import app.util.DialogUtils;
import app.util.FileUtils;
import jin._00_love.base.AppConstants;
import jin._00_love.item.ChannelLink;
import jin._00_love.item.PlaintextAdapter;
import jin._02_downloader.DownloadActivity;
import jin._02_downloader.adapter.HideFabOnScrollListener;
import jin._03_player.Jzvd;
import jin._05_search.DetailActivity;
import jin._05_search.SearchActivity;
import jin._05_search.sites.OnlineVideoSearch;
import jin._06_video._01_item.VideoItem;
import jin._06_video._01_item.VideoItemAdapter;

public class HomeFragment extends Fragment {

    /**
     * Starts empty and is filled by setupTabs; setupAdapter and loadData compare it against "订阅"
     * to choose their branch.
     */
    private  String currentTab = "";
    /**
     * Options-menu item ids are indexes into this list: onCreateOptionsMenu adds item i for
     * sources.get(i), and onOptionsItemSelected reads sources.get(itemId) back.
     */
    private   List<VideoSource> sources = Arrays.asList(new DazahuiSource(), new YzysSource());



    VideoSource source;
    private  RecyclerView recyclerView;
    private  PlaintextAdapter subscribeAdapter;
    private  VideoItemAdapter videoAdapter;
    /**
     * Reset to 1 on every adapter rebuild and raised by load-more; the progress dialog is
     * dismissed only when it is 1, because first-page loads are the ones that show it.
     */
    int page;
    private  View rootView;
    AppCompatActivity activity;



    /**
     * Builds a new adapter on every call and installs it on the shared RecyclerView, so the
     * previous listing is dropped and paging restarts at page 1 in both branches.
     */
    private  void setupAdapter() {
        if (currentTab.equals("订阅")) {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
            page = 1;
            subscribeAdapter = new PlaintextAdapter(R.layout.local_item, null);
            subscribeAdapter.openLoadAnimation(5);
            subscribeAdapter.isFirstOnly(false);
            subscribeAdapter.setOnItemClickListener((adapter, view, position) -> {

                ChannelLink video = (ChannelLink)adapter.getData().get(position);
                // Names ending in "[在线]" come from the .video files read in loadData, whose url
                // holds the file's content; such an entry opens DetailActivity with an
                // OnlineVideoSearch. All other entries carry a local absolute path, which plays
                // directly in fullscreen.
                if(video.getName().endsWith("[在线]")){
                    Intent intent = new Intent(activity, DetailActivity.class);
                    //Bundle中传递视频源类型
                    Bundle bundle=new Bundle();
                    bundle.putSerializable("iSearch", new OnlineVideoSearch());
                    intent.putExtras(bundle);
                    intent.putExtra("detail", video.getUrl());
                    startActivity(intent);
                }else {
                    Jzvd.startFullscreenDirectly(activity, Jzvd.class, video.getUrl(),video.getName());
                }



            });
            subscribeAdapter.setOnItemLongClickListener((adapter, view, position) -> {
                // A long press only asks for confirmation here; OpenItemCallback receives the
                // fragment, adapter and position.
                DialogUtils.showConfirm("警告", "是否删除该视频", "删除", "还是不删了", new OpenItemCallback(this, adapter, position));
                return true;
            });

            recyclerView.setAdapter(subscribeAdapter);
        } else {

            recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
            page = 1;
            videoAdapter = new VideoItemAdapter(R.layout.vod_item, null);
            videoAdapter.openLoadAnimation(5);
            videoAdapter.isFirstOnly(false);
            videoAdapter.setOnItemClickListener((adapter, view, position) -> {
                // The progress dialog is shown before the asynchronous detail request, whose
                // result goes to a SearchResultListener holding this fragment.
                DialogUtils.showProgress("加载中...");
                VideoItem video = (VideoItem) adapter.getData().get(position);
                source.detail(activity, video.getUrl(), new SearchResultListener(this));
            });
            // Load-more raises page and calls loadData, which appends the next page to this same
            // adapter.
            videoAdapter.setOnLoadMoreListener(() -> {
                page++;
                loadData();
            }, recyclerView);
            recyclerView.setAdapter(videoAdapter);
        }
    }

    /**
     * Removing old tabs and listeners first keeps a source switch from stacking duplicates. The
     * listener is attached only after the tabs are added, so the automatic selection of the first
     * tab starts no load; callers run setupAdapter and loadData themselves.
     */
    private void setupTabs() {

        TabLayout tabLayout = rootView.findViewById(R.id.tabs);
        tabLayout.removeAllTabs();
        tabLayout.clearOnTabSelectedListeners();

        TabLayout.Tab sub = tabLayout.newTab();
        sub.setText("订阅");
        tabLayout.addTab(sub);

        for (String item : source.tabName()) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(item);
            tabLayout.addTab(tab);
        }

        // The "订阅" tab was just added, so the count is at least 1 and currentTab becomes "订阅";
        // after any source switch the fragment restarts on that tab.
        if (tabLayout.getTabCount() > 0) {
            currentTab = Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getText()).toString();
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = Objects.requireNonNull(tab.getText()).toString();
                DialogUtils.showProgress("加载中...");
                setupAdapter();
                loadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    private void initViews() {
        source = sources.get(0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle(source.name());
        activity.setSupportActionBar(toolbar);
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(view -> activity.startActivity(new Intent(activity, SearchActivity.class)));
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.addOnScrollListener(new HideFabOnScrollListener(fab));

        setupTabs();
        setupAdapter();
        loadData();
    }

    /**
     * Fills whichever adapter setupAdapter last built, so it must run after setupAdapter for the
     * current tab.
     */
    final void loadData() {
        if (currentTab.equals("订阅")) {

            try {
                // Collects local entries first, then online ones, and adds them to the adapter
                // together at the end.
                List<ChannelLink> videoItems = new ArrayList<>();
                subscribeAdapter.replaceData(videoItems);


                // Each non-directory file becomes an entry named with "[本地]" appended and its
                // absolute path as url; listFiles returns null when the folder is missing or
                // unreadable, which the next check guards.
                File[] files = new File(AppConstants.storagePath + "/QuateNo/Video/Local").listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            videoItems.add(new ChannelLink(file.getName() + "[本地]", file.getAbsolutePath()));
                        }
                    }
                }

                // Only files ending in ".video" count; the whole content becomes the url. For
                // example, "movie.video" yields an entry named "movie[在线]".
                for (File file : FileUtils.listFiles(AppConstants.storagePath + "/QuateNo/Video/Online")) {
                    if (!file.isDirectory()&&file.getAbsolutePath().endsWith(".video")) {
                        FileInputStream inputStream = new FileInputStream(file);
                        // The buffer is sized from the file length cast to int and filled by a
                        // single read call.
                        byte[] bytes=new byte[(int)file.length()];
                        inputStream.read(bytes);
                        inputStream.close();
                        String content=new String(bytes);
                        videoItems.add(new ChannelLink(file.getName().replace(".video","") + "[在线]", content));
                    }
                }



                subscribeAdapter.addData(videoItems);
            } catch (Exception e) {
                e.printStackTrace();
                DialogUtils.showAlert("错误信息", e.getMessage());
            }
            if (page == 1) {
                DialogUtils.dismissProgress();
            }
        } else {
            // A reply that comes after a tab switch goes to its own tab's adapter, not the new one.
            final VideoItemAdapter adapter = videoAdapter;
            // The callback reads the page field when the reply arrives, not when the request was
            // sent.
            source.main(currentTab, page, new ResultCallback() {
                @Override
                public void onSuccess(List<VideoItem> data) {
                    adapter.addData(data);
                    adapter.loadMoreComplete();
                    if (page == 1) {
                        DialogUtils.dismissProgress();
                    }
                }

                @Override
                public void onError(String msg) {
                    adapter.loadMoreFail();
                    if (page == 1) {
                        DialogUtils.dismissProgress();
                    }
                    DialogUtils.showAlert("错误信息", msg);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_download){
            activity.startActivity(new Intent(activity, DownloadActivity.class));
        }else{
            // Every item other than action_download has an id that indexes sources, as set in
            // onCreateOptionsMenu.
            source=sources.get(item.getItemId());
            DialogUtils.showProgress("加载中...");
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            toolbar.setTitle(source.name());
            setupTabs();
            setupAdapter();
            loadData();
        }
        return true;
    }




    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Must be set before initViews, which reads activity for the toolbar, layout managers and
        // intents.
        activity = (AppCompatActivity) getActivity();
        initViews();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Source items get ids 0 to n-1 to match their indexes in sources; the vod menu, which
        // holds action_download, is inflated after them.
        for(int i=0;i<sources.size();i++){
            menu.add(0, i, 0, sources.get(i).name());
        }
        inflater.inflate(R.menu.vod, menu);
    }

}
