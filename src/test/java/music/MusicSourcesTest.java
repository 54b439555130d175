package music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.util.FileUtils;
import callback.DetailCallback;
import callback.SearchCallback;
import jin._05_search._01_item.SearchItem;
import source.SearchSource;
import standin.SiteServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every music source searched through the stand-in APIs (stubs/server), then its detail opened. */
@RunWith(RobolectricTestRunner.class)
public class MusicSourcesTest {
    private static final String SIZES = "#128_mp3_size#" + FileUtils.formatSize(4_000_000) + "\n#320_mp3_size#"
            + FileUtils.formatSize(10_000_000) + "\n#2000_flac_size#" + FileUtils.formatSize(30_000_000);

    private Activity activity;

    @Before
    public void setUp() {
        SiteServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Per source: the first link of the detail (name href) and the sizes text, for the one matching song. */
    @Test
    public void eachSourceFindsTheSongAndBuildsItsDetail() throws Exception {
        Object[][] cases = {
                {new QqMusicSource(), "48_m4a #AI禁小書#QQ#%title%##mid103##C200media103.m4a", SIZES},
                {new NeteaseMusicSource(), "128_mp3 #AI禁小書#WY#%title%##103##128000", ""},
                {new KugouMusicSource(), "128_mp3 #AI禁小書#KG#%title%##H128103##128_mp3", "#时长#240\n" + SIZES
                        .replace("2000_flac", "1000_flac") + "\n#1600_res_size#" + FileUtils.formatSize(0)
                        + "\n#2000_sup_size#" + FileUtils.formatSize(0)},
                {new KuwoMusicSource(), "24_aac #AI禁小書#KW#%title%##103##24##aac",
                        "#48_aac_size#1.43Mb\n#192_mp3_size#5.72Mb\n#320_mp3_size#9.54Mb"},
                {new MiguMusicSource(), "128_mp3 #AI禁小書#MG#%title%##6000103##PQ", SIZES},
                {new XiamiSource(), "128_mp3 http://acs.m.xiami.com/audio/103_l.mp3", ""},
                {new BaiduMusicSource(), "128_mp3 #AI禁小書#BD#%title%##103##128_mp3", ""},
        };
        for (Object[] c : cases) {
            SearchSource source = (SearchSource) c[0];
            List<SearchItem> hits = search(source, "因为爱情");
            assertNotNull(source.name(), hits);
            assertEquals(source.name(), 1, hits.size());
            assertEquals(source.name(), "因为爱情 - 陈奕迅,王菲", hits.get(0).getTitle());

            JSONObject detail = detail(source, hits.get(0).getData());
            assertEquals("music", detail.getString("type"));
            assertEquals("因为爱情 - 陈奕迅,王菲", detail.getString("title"));
            assertEquals(source.name(), c[2], detail.getString("text"));
            JSONObject first = detail.getJSONArray("downList").getJSONObject(0).getJSONArray("downListInfo").getJSONObject(0);
            assertEquals(source.name(), c[1], first.getString("name") + " " + first.getString("href"));
        }
    }

    @Test
    public void aSearchWithoutHitsIsAnError() {
        for (SearchSource source : new SearchSource[]{new QqMusicSource(), new NeteaseMusicSource(), new KugouMusicSource(),
                new KuwoMusicSource(), new MiguMusicSource(), new XiamiSource(), new BaiduMusicSource()})
            assertNull(source.name(), search(source, "无此歌曲"));
    }

    /** The hits, or null when the source reports an error. */
    private List<SearchItem> search(SearchSource source, String keyword) {
        Object[] result = new Object[1];
        source.search(activity, keyword, new SearchCallback() {
            @Override
            public void onResult(List<SearchItem> items) {
                result[0] = items;
            }

            @Override
            public void onError() {
                result[0] = "error";
            }
        });
        await(() -> result[0] != null);
        return result[0] instanceof List ? (List<SearchItem>) result[0] : null;
    }

    private JSONObject detail(SearchSource source, String data) throws Exception {
        String[] result = new String[1];
        source.detail(activity, data, new DetailCallback() {
            @Override
            public void onDetail(String detail) {
                result[0] = detail;
            }

            @Override
            public void onError() {
                result[0] = "error";
            }
        });
        await(() -> result[0] != null);
        return new JSONObject(result[0]);
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
