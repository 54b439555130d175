/*
 * Builds the discovery tab: a four-column grid of preset websites and a floating button that plays
 * live TV channels. Tapping a grid cell sends the chosen FinderWebsite, as a Serializable extra,
 * to BrowserActivity. The channel groups live in two parallel lists that the button turns into a
 * JSON playlist for fullscreen playback. onCreateView must run its setup steps in order, because
 * the toolbar step assigns recyclerView, the grid step needs it and creates the adapter, and
 * loading the websites needs that adapter.
 */
package jin._00_love.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jin._00_love.item.ChannelLink;
import jin._00_love.item.FinderWebsite;
import jin._00_love.item.FinderWebsiteAdapter;
import jin._02_downloader.adapter.HideFabOnScrollListener;
import jin._03_player.JZDataSource;
import jin._03_player.Jzvd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinderFragment extends Fragment {
    /**
     * rootView and activity are set at the start of onCreateView and read by every setup step
     * after it.
     */
    private View rootView;
    private AppCompatActivity activity;
    private RecyclerView recyclerView;
    private FinderWebsiteAdapter websiteAdapter;
    /**
     * Holds the last tapped website; it is written on each tap and passed on in the intent.
     */
    private FinderWebsite selectedWebsite;
    /**
     * Fixed-size list from Arrays.asList; grid positions index straight into it, so its order is
     * the order shown. Entries are built with two or three arguments, and two share a display
     * name, which does no harm because lookups go by position.
     */
    private List<FinderWebsite> websites = Arrays.asList(
            new FinderWebsite("美剧鸟", "http://m.meijuniao.com/"),
            new FinderWebsite("巴士动漫电影网", "http://www.dazahui123.com/"),
            new FinderWebsite("肥站视频", "https://www.feizhan.cc/"),
            new FinderWebsite("vip视频解析", "https://z1.m1907.cn/jx.html", "https://ss0.bdstatic.com/94oJfD_bAAcT8t7mm9GUKT-xh_/timg?image&quality=100&size=b4000_4000&sec=1567297083&di=f2aaf24c235f8020b08ddc86be9533a4&src=http://ku.90sjimg.com/element_origin_min_pic/01/40/67/49573d0d2492bff.jpg"),
            new FinderWebsite("vip视频解析", "http://jx.baste.shop/"),
            new FinderWebsite("电影推荐 · MVCAT", "http://www.mvcat.com/", "http://www.mvcat.com/img/logo_appicon.png"),
            new FinderWebsite("电视直播", "http://yun.shagedu.com/app/index.php?i=2&c=entry&do=index&m=ruite_tvzb", "https://ss0.bdstatic.com/94oJfD_bAAcT8t7mm9GUKT-xh_/timg?image&quality=100&size=b4000_4000&sec=1567297083&di=f2aaf24c235f8020b08ddc86be9533a4&src=http://ku.90sjimg.com/element_origin_min_pic/01/40/67/49573d0d2492bff.jpg"),
            new FinderWebsite("视听网", "http://m.shiting5.com/"),

            new FinderWebsite("腾讯视频", "https://3g.v.qq.com/")
    );
    /**
     * Parallel to groupChannels: the title at index i names the channel list at index i, and the
     * playlist loop reads both by the same index.
     */
    private List<String> groupTitles = new ArrayList<>();
    private List<List<ChannelLink>> groupChannels = new ArrayList<>();

    /**
     * Fills both lists in step with three groups; earlier entries are cleared first, so a view
     * created again for the same fragment keeps three.
     */
    private void initChannelData() {
        groupTitles.clear();
        groupChannels.clear();
        // First group, seven channels; several of its entries reappear in the later groups with
        // the same URLs.
        groupTitles.add("播放列表");
        List<ChannelLink> playlistChannels = new ArrayList<>();
        playlistChannels.add(new ChannelLink("珠江频道", "http://nclive.grtn.cn/zjpd/sd/live.m3u8"));
        playlistChannels.add(new ChannelLink("湖南卫视", "http://223.110.242.130:6610/cntv/live1/hunanstv/1.m3u8"));
        playlistChannels.add(new ChannelLink("浙江卫视", "http://223.110.243.173/PLTV/3/224/3221227215/index.m3u8"));
        playlistChannels.add(new ChannelLink("东方卫视", "http://223.110.243.138/PLTV/3/224/3221227208/index.m3u8"));
        playlistChannels.add(new ChannelLink("CCTV-1", "http://223.110.245.165/ott.js.chinamobile.com/PLTV/3/224/3221226316/index.m3u8"));
        playlistChannels.add(new ChannelLink("CCTV-9", "http://223.110.245.161/ott.js.chinamobile.com/PLTV/3/224/3221225868/index.m3u8"));
        playlistChannels.add(new ChannelLink("CCTV10", "http://223.110.245.170/ott.js.chinamobile.com/PLTV/3/224/3221225550/index.m3u8"));
        groupChannels.add(playlistChannels);

        // Second group, thirty-one channels.
        groupTitles.add("卫视");
        List<ChannelLink> satelliteChannels = new ArrayList<>();
        satelliteChannels.add(new ChannelLink("湖南卫视", "http://223.110.242.130:6610/cntv/live1/hunanstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("浙江卫视", "http://223.110.243.173/PLTV/3/224/3221227215/index.m3u8"));
        satelliteChannels.add(new ChannelLink("东方卫视", "http://223.110.243.138/PLTV/3/224/3221227208/index.m3u8"));
        satelliteChannels.add(new ChannelLink("江苏卫视", "http://ivi.bupt.edu.cn/hls/jstv.m3u8"));
        satelliteChannels.add(new ChannelLink("安徽卫视", "http://223.110.245.143/ott.js.chinamobile.com/PLTV/3/224/3221225800/index.m3u8"));
        satelliteChannels.add(new ChannelLink("广东卫视", "http://223.110.243.136/PLTV/3/224/3221227249/index.m3u8"));
        satelliteChannels.add(new ChannelLink("广西卫视", "http://223.110.242.130:6610/cntv/live1/guangxistv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("云南卫视", "http://223.110.242.130:6610/cntv/live1/yunnanstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("四川卫视", "http://223.110.245.145/ott.js.chinamobile.com/PLTV/3/224/3221225814/index.m3u8"));
        satelliteChannels.add(new ChannelLink("湖北卫视", "http://223.110.243.171/PLTV/3/224/3221227211/index.m3u8"));
        satelliteChannels.add(new ChannelLink("贵州卫视", "http://223.110.242.130:6610/cntv/live1/guizhoustv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("青海卫视", "http://223.110.242.130:6610/cntv/live1/qinghaistv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("山西卫视", "http://223.110.242.130:6610/cntv/live1/shanxistv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("河南卫视", "http://223.110.242.130:6610/cntv/live1/henanstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("河北卫视", "http://weblive.hebtv.com/live/hbws_bq/index.m3u8"));
        satelliteChannels.add(new ChannelLink("内蒙古卫视", "http://223.110.242.130:6610/cntv/live1/neimenggustv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("东南卫视", "http://223.110.242.130:6610/cntv/live1/dongnanstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("西藏卫视", "http://223.110.242.130:6610/cntv/live1/xizangstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("陕西卫视", "http://223.110.245.163/ott.js.chinamobile.com/PLTV/3/224/3221226079/index.m3u8"));
        satelliteChannels.add(new ChannelLink("甘肃卫视", "http://223.110.245.141/ott.js.chinamobile.com/PLTV/3/224/3221225590/index.m3u8"));
        satelliteChannels.add(new ChannelLink("宁夏卫视", "http://223.110.242.130:6610/cntv/live1/ningxiastv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("辽宁卫视", "http://223.110.242.130:6610/cntv/live1/liaoningstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("吉林卫视", "http://223.110.242.130:6610/cntv/live1/jilinstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("黑龙江卫视", "http://223.110.243.169/PLTV/3/224/3221227252/index.m3u8"));
        satelliteChannels.add(new ChannelLink("广州新闻", "https://23436.liveplay.myqcloud.com/live/23436_e2fd8e1e7e7111e892905cb9018cf0d4.m3u8"));
        satelliteChannels.add(new ChannelLink("深圳卫视", "http://223.110.242.130:6610/cntv/live1/shenzhenstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("北京卫视", "http://223.110.242.130:6610/cntv/live1/beijingstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("天津卫视", "http://223.110.243.170/PLTV/3/224/3221227212/index.m3u8"));
        satelliteChannels.add(new ChannelLink("重庆卫视", "http://223.110.242.130:6610/cntv/live1/chongqingstv/1.m3u8"));
        satelliteChannels.add(new ChannelLink("香港卫视", "http://zhibo.hkstv.tv/livestream/zb2yhapo/playlist.m3u8"));
        satelliteChannels.add(new ChannelLink("澳门卫视", "http://stream.mastvnet.com/MSTV/SD/live.m3u8"));
        groupChannels.add(satelliteChannels);

        // Third group, thirteen channels.
        groupTitles.add("央视");
        List<ChannelLink> cctvChannels = new ArrayList<>();
        cctvChannels.add(new ChannelLink("CCTV-1", "http://223.110.245.165/ott.js.chinamobile.com/PLTV/3/224/3221226316/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV-3", "http://ivi.bupt.edu.cn/hls/cctv3.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV-4", "http://111.40.205.87/PLTV/88888888/224/3221225725/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV-5", "http://123.138.241.182:8082/live/3rNJjclh8HSNT/index.m3u8?N=IMMINQOIHL400b8e69848ad57cb87b092e4c3426a27"));
        cctvChannels.add(new ChannelLink("CCTV-6", "http://117.169.79.106:8080/PLTV/88888888/224/3221225634/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV-7", "http://111.40.205.87/PLTV/88888888/224/3221225733/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV-9", "http://223.110.245.161/ott.js.chinamobile.com/PLTV/3/224/3221225868/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV10", "http://223.110.245.170/ott.js.chinamobile.com/PLTV/3/224/3221225550/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV11", "http://111.40.205.87/PLTV/88888888/224/3221225724/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV12", "http://223.110.245.163/ott.js.chinamobile.com/PLTV/3/224/3221225556/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV13", "http://ivi.bupt.edu.cn/hls/cctv13.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV14", "http://223.110.245.155/ott.js.chinamobile.com/PLTV/3/224/3221225813/index.m3u8"));
        cctvChannels.add(new ChannelLink("CCTV15", "http://223.110.245.155/ott.js.chinamobile.com/PLTV/3/224/3221225568/index.m3u8"));
        groupChannels.add(cctvChannels);
    }

    private void initRecyclerView() {
        // Four columns, so the nine websites fill two full rows and one cell of a third.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        // Created with no data; loadWebsites fills it afterwards, and since a fresh adapter is
        // made on every onCreateView the websites are not added twice.
        websiteAdapter = new FinderWebsiteAdapter(R.layout.item_finder_website, null);
        websiteAdapter.openLoadAnimation(5);
        // False makes the load animation replay whenever an item is shown again, not only on its
        // first appearance.
        websiteAdapter.isFirstOnly(false);
        websiteAdapter.setOnItemClickListener((adapter, view, position) -> {
            // position maps to websites only because the adapter holds exactly that list in the
            // same order.
            selectedWebsite = websites.get(position);
            Intent browserIntent = new Intent(activity, BrowserActivity.class);
            Bundle bundle = new Bundle();
            // Key must match the getSerializableExtra key read in BrowserActivity.onCreate.
            bundle.putSerializable("finderWebsite", selectedWebsite);
            browserIntent.putExtras(bundle);
            startActivity(browserIntent);
        });
        recyclerView.setAdapter(websiteAdapter);
    }

    private void initToolbarAndFab() {
        // The toolbar is looked up in the host activity's layout, not the fragment's, and becomes
        // that activity's action bar.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle("发现");
        activity.setSupportActionBar(toolbar);
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        // Builds the channel groups as a playlist and plays it fullscreen
        fab.setOnClickListener(view -> {
            try {
                // Resulting shape: an object with a title and a downList array holding one entry
                // per group, each with its title and a downListInfo array of name and href pairs.
                // With the current data downList gets three entries carrying 7, 31 and 13
                // channels.
                JSONArray jsonArray = new JSONArray();
                // Loops over groupTitles and indexes groupChannels with the same i, so the two
                // lists must stay the same length.
                for (int i = 0; i < groupTitles.size(); i++) {
                    JSONArray array = new JSONArray();
                    for (int j = 0; j < groupChannels.get(i).size(); j++) {
                        JSONObject object = new JSONObject();
                        object.put("name", groupChannels.get(i).get(j).getName());
                        object.put("href", groupChannels.get(i).get(j).getUrl());
                        array.put(object);
                    }

                    JSONObject obj = new JSONObject();
                    obj.put("title", groupTitles.get(i));
                    obj.put("downListInfo", array);
                    jsonArray.put(obj);
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", "电视直播");
                jsonObject.put("downList", jsonArray);
                // The whole playlist object goes to the player in a single data source.
                Jzvd.startFullscreenDirectly(activity, Jzvd.class, new JZDataSource(jsonObject, 0, 0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // recyclerView is assigned here, before initRecyclerView configures it.
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.addOnScrollListener(new HideFabOnScrollListener(fab));
    }

    private void loadWebsites() {
        // Adds all nine websites in list order, which keeps grid positions aligned with websites.
        websiteAdapter.addData(websites);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_finder, container, false);
        // The cast assumes the host is an AppCompatActivity, which initToolbarAndFab needs for
        // setSupportActionBar.
        activity = (AppCompatActivity) getActivity();

        // Channel data is refilled on each view creation; the button handler reads it only when
        // tapped.
        initChannelData();
        initToolbarAndFab();
        initRecyclerView();
        loadWebsites();

        return rootView;
    }


}
