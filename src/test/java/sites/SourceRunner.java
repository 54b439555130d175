/*
 * Lets tests call a source's callback-based search and detail as if they blocked. Each call hands
 * the source the runner's Activity and a callback that writes into a one-slot array, then await
 * idles the main looper until the slot fills. The private ERROR marker stands for onError so it
 * differs from "no answer yet", and it becomes null for the caller. check runs the common video
 * scenario, and video flattens a video detail into the BEBOP form for comparison.
 */
package sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ui.Screens.waitFor;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import callback.DetailCallback;
import callback.SearchCallback;
import jin._05_search._01_item.SearchItem;
import source.SearchSource;
import standin.SiteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Runs sources against the stand-in sites (stubs/server) from a real Activity. */
public class SourceRunner {
    /** 星际牛仔 as a source should read it: "title|intro|group:name@link path,...|...". */
    public static final String BEBOP = "星际牛仔|赏金猎人们在太阳系里追捕逃犯。"
            + "|m3u8:第01集@/play/2/1-1.m3u8,第02集@/play/2/1-2.m3u8,第03集@/play/2/1-3.m3u8"
            + "|mp4:第01集@/play/2/2-1.mp4,第02集@/play/2/2-2.mp4,第03集@/play/2/2-3.mp4";

    /**
     * A distinct object rather than null, because a null slot means the source has not answered
     * yet.
     */
    private static final Object ERROR = new Object();

    public final Activity activity;

    public SourceRunner() {
        // Started before any source runs, so the sites answer from the first request.
        SiteServer.start();
        // setup() takes the Activity through create, start and resume, so sources receive a live
        // one.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Searches 星际 (two hits) and 不存在 (an error), then opens the second hit, 星际牛仔. */
    public void check(String expectedDetail, SearchSource... sources) throws Exception {
        for (SearchSource source : sources) {
            List<SearchItem> hits = search(source, "星际");
            List<String> titles = new ArrayList<>();
            for (SearchItem hit : hits) titles.add(hit.getTitle());
            // The order in which the source returns hits is part of the check.
            assertEquals(source.name(), "[星际穿越, 星际牛仔]", titles.toString());
            assertNull(source.name(), search(source, "不存在"));
            // hits.get(1) relies on 星际牛仔 being second, which the assertion above has just
            // confirmed.
            assertEquals(source.name(), expectedDetail, video(detail(source, hits.get(1).getData())));
        }
    }

    /** The hits, or null when the source reports an error. */
    @SuppressWarnings("unchecked")
    public List<SearchItem> search(SearchSource source, String keyword) {
        // A one-element array because the anonymous callback can capture only effectively final
        // locals. await reads the slot after each idle.
        Object[] out = new Object[1];
        source.search(activity, keyword, new SearchCallback() {
            @Override
            public void onResult(List<SearchItem> items) {
                out[0] = items;
            }

            @Override
            public void onError() {
                out[0] = ERROR;
            }
        });
        // Unchecked cast of whatever onResult stored; an onError gives null.
        return (List<SearchItem>) await(out);
    }

    /** The detail's JSON, or null when the source reports an error. */
    public String detail(SearchSource source, String data) {
        Object[] out = new Object[1];
        source.detail(activity, data, new DetailCallback() {
            @Override
            public void onDetail(String detail) {
                out[0] = detail;
            }

            @Override
            public void onError() {
                out[0] = ERROR;
            }
        });
        return (String) await(out);
    }

    /**
     * Builds "title|text", then for each download group appends "|groupTitle:" and comma-separated
     * "name@path" entries, for example 第01集@/play/2/1-1.m3u8,第02集@/play/2/1-2.m3u8. The comparison
     * ignores whatever precedes /play/ in each href. An href without /play/ gives substring(-1),
     * which throws.
     */
    private static String video(String json) throws Exception {
        JSONObject detail = new JSONObject(json);
        assertEquals("video", detail.getString("type"));
        StringBuilder text = new StringBuilder(detail.getString("title") + "|" + detail.getString("text"));
        JSONArray groups = detail.getJSONArray("downList");
        for (int i = 0; i < groups.length(); i++) {
            text.append('|').append(groups.getJSONObject(i).getString("title")).append(':');
            JSONArray episodes = groups.getJSONObject(i).getJSONArray("downListInfo");
            for (int j = 0; j < episodes.length(); j++) {
                String href = episodes.getJSONObject(j).getString("href");
                text.append(j > 0 ? "," : "").append(episodes.getJSONObject(j).getString("name"))
                        .append('@').append(href.substring(href.indexOf("/play/")));
            }
        }
        return text.toString();
    }

    /** Idles the main looper until out[0] is set (at most 10 s); the error marker becomes null. */
    public static Object await(Object[] out) {
        // waitFor fails the test after about 10 s if no callback comes. A callback that stores
        // null, such as onResult(null), is treated like no answer and ends in that timeout.
        waitFor(() -> out[0] != null);
        return out[0] == ERROR ? null : out[0];
    }
}
