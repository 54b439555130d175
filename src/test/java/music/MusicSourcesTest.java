/*
 * Runs every music source through SourceRunner against the music hosts of the local SiteServer,
 * whose catalogue holds songs 101 to 105. The first test searches 因为爱情, opens the single hit and
 * checks the detail's type, title, size text and first download entry. The remaining tests check
 * three things: an '&' inside a keyword is not split, the Kuwo APE entry, and a keyword that
 * matches nothing takes the error path. Every test gets a fresh SourceRunner from setUp, so each
 * one has its own Activity for the sources to call back on.
 */
package music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import app.util.FileUtils;
import jin._05_search._01_item.SearchItem;
import sites.SourceRunner;
import source.SearchSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every music source searched through the stand-in APIs (stubs/server), then its detail opened. */
@RunWith(RobolectricTestRunner.class)
public class MusicSourcesTest {
    /**
     * Expected size text for QQ and Migu, and for Kugou after edits. It holds one
     * "#<quality>_size#" line per quality, built with FileUtils.formatSize so the expectation
     * follows that method's formatting. 4 000 000, 10 000 000 and 30 000 000 are the byte counts
     * MusicSites gives every song for 128 kbit, 320 kbit and lossless.
     */
    private static final String SIZES = "#128_mp3_size#" + FileUtils.formatSize(4_000_000) + "\n#320_mp3_size#"
            + FileUtils.formatSize(10_000_000) + "\n#2000_flac_size#" + FileUtils.formatSize(30_000_000);

    /**
     * Rebuilt before each test; its constructor starts the server and a Robolectric Activity.
     */
    private SourceRunner runner;

    @Before
    public void setUp() {
        runner = new SourceRunner();
    }

    /** Per source: the first link of the detail (name href) and the sizes text, for the one matching song. */
    @Test
    public void eachSourceFindsTheSongAndBuildsItsDetail() throws Exception {
        // Each row holds the source, the expected "name href" of the first download entry, and the
        // expected detail text. The ids in the hrefs come from song 103 as each host renders it:
        // mid103 and media103 for QQ, H128103 for Kugou and 6000103 for Migu. Kugou's text adds
        // the 240 duration and zero sizes for its empty Res and Super files, and its lossless line
        // is 1000_flac. Kuwo's sizes equal the strings in the catalogue's MINFO. NetEase, Xiami
        // and Baidu give no size text.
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
        // c[0] is the source, c[1] the expected first entry and c[2] the expected text. The
        // source's name is the assertion message, so a failure tells which source broke.
        for (Object[] c : cases) {
            SearchSource source = (SearchSource) c[0];
            List<SearchItem> hits = runner.search(source, "因为爱情");
            assertNotNull(source.name(), hits);
            // 因为爱情 appears in only song 103's title, so exactly one hit is expected. The title
            // joins the singers with commas.
            assertEquals(source.name(), 1, hits.size());
            assertEquals(source.name(), "因为爱情 - 陈奕迅,王菲", hits.get(0).getTitle());

            // The hit's data string is the source's own; the test only passes it back unchanged.
            JSONObject detail = new JSONObject(runner.detail(source, hits.get(0).getData()));
            assertEquals("music", detail.getString("type"));
            assertEquals("因为爱情 - 陈奕迅,王菲", detail.getString("title"));
            assertEquals(source.name(), c[2], detail.getString("text"));
            JSONObject first = detail.getJSONArray("downList").getJSONObject(0).getJSONArray("downListInfo").getJSONObject(0);
            // Name and href are joined with a space so one assertion covers both.
            assertEquals(source.name(), c[1], first.getString("name") + " " + first.getString("href"));
        }
    }

    /** A keyword holding '&' reaches the API whole: the medley alone, not all that 甜蜜蜜 matches. */
    @Test
    public void aKeywordWithAnAmpersandIsSentWhole() {
        // Kugou, Xiami and Baidu are not in this list.
        for (SearchSource source : new SearchSource[]{new QqMusicSource(), new NeteaseMusicSource(), new KuwoMusicSource(),
                new MiguMusicSource()}) {
            List<SearchItem> hits = runner.search(source, "甜蜜蜜&月亮代表我的心");
            // Only song 105's title holds the whole keyword. Had '&' split the query, 甜蜜蜜 alone
            // would also match song 102, giving 2 hits. hits.get(0) is read before the assertion,
            // so an error (null) or an empty list throws instead of failing the assert.
            assertEquals(source.name(), "1 甜蜜蜜&月亮代表我的心 - 邓丽君", hits.size() + " " + hits.get(0).getTitle());
        }
    }

    @Test
    public void kuwoApeEntryAsksForBitrate1000() throws Exception {
        // The data is a hand-built {"id":"103"} rather than a search hit. Index 7 of the first
        // group's entries is the one expected to be APE.
        JSONObject ape = new JSONObject(runner.detail(new KuwoMusicSource(), "{\"id\":\"103\"}")).getJSONArray("downList")
                .getJSONObject(0).getJSONArray("downListInfo").getJSONObject(7);
        assertEquals("1000_ape #AI禁小書#KW#%title%##103##1000##ape", ape.getString("name") + " " + ape.getString("href"));
    }

    @Test
    public void aSearchWithoutHitsIsAnError() {
        // 无此歌曲 is in no title or singer, so every host answers with an empty list. SourceRunner
        // turns the source's onError into null.
        for (SearchSource source : new SearchSource[]{new QqMusicSource(), new NeteaseMusicSource(), new KugouMusicSource(),
                new KuwoMusicSource(), new MiguMusicSource(), new XiamiSource(), new BaiduMusicSource()})
            assertNull(source.name(), runner.search(source, "无此歌曲"));
    }
}
