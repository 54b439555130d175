/*
 * Groups the video sources by the page layout they parse and runs SourceRunner.check on each
 * group. For 星际, each source must find 星际穿越 and 星际牛仔 in that order; for 不存在, it must report an
 * error. It must also turn 星际牛仔's detail into the expected flattened string: BEBOP for most, and
 * one 列表 group of the .m3u8 links for the content-url-input pages. The last test checks that an
 * '&' in the keyword reaches the site unsplit.
 */
package sites;

import static org.junit.Assert.assertEquals;

import java.util.List;

import jin._05_search._01_item.SearchItem;
import source.SearchSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every video source of sites/ searched and opened through the stand-in, grouped by page shape. */
@RunWith(RobolectricTestRunner.class)
public class VideoSourcesTest {

    @Test
    public void vodInfoPages() throws Exception {
        // Each test builds its own SourceRunner, and so its own Activity. A failing assertion
        // names the source through its message, so the later sources in the list are not reached.
        new SourceRunner().check(SourceRunner.BEBOP, new CzhiziVideoSource(), new Zy131VideoSource(), new ZuidaVideoSource(),
                new KubozySource(), new Subo8988Source(), new ZuixinzySource(), new ZiyuanpianSource(), new OkokzySource(),
                new ZyxSource());
    }

    @Test
    public void vodInfoPagesWithTheIntroFirst() throws Exception {
        new SourceRunner().check(SourceRunner.BEBOP, new Zy605VideoSource(), new HakuVideoSource(), new GaoqingVideoSource());
    }

    /** One group, 列表, of the .m3u8 links only. */
    @Test
    public void contentUrlInputPages() throws Exception {
        // Only the m3u8 links appear here, under 列表, where BEBOP has two groups, m3u8 and mp4.
        new SourceRunner().check("星际牛仔|赏金猎人们在太阳系里追捕逃犯。"
                        + "|列表:第01集@/play/2/1-1.m3u8,第02集@/play/2/1-2.m3u8,第03集@/play/2/1-3.m3u8",
                new YongjiuVideoSource(), new BajieziyuanSource(), new CaijiSource());
    }

    @Test
    public void ardessPages() throws Exception {
        new SourceRunner().check(SourceRunner.BEBOP, new DbzyzSource());
    }

    @Test
    public void width1200Pages() throws Exception {
        new SourceRunner().check(SourceRunner.BEBOP, new WolongzySource());
    }

    @Test
    public void vodApiJson() throws Exception {
        new SourceRunner().check(SourceRunner.BEBOP, new TaoSloveSource());
    }

    /** A keyword holding '&' reaches the site whole: the medley alone, not all that 海贼王 matches. */
    @Test
    public void aKeywordWithAnAmpersandIsSentWhole() {
        // One runner and one Activity serve all thirteen sources in turn.
        SourceRunner runner = new SourceRunner();
        for (SearchSource source : new SearchSource[]{new CaijiSource(), new GaoqingVideoSource(), new CzhiziVideoSource(),
                new HakuVideoSource(), new DbzyzSource(), new KubozySource(), new TaoSloveSource(), new WolongzySource(),
                new YongjiuVideoSource(), new ZiyuanpianSource(), new Zy131VideoSource(), new Zy605VideoSource(), new ZyxSource()}) {
            List<SearchItem> hits = runner.search(source, "海贼王&火影忍者");
            // Hit count and first title are folded into one string, so a failure shows both. A
            // null or empty result throws on hits.get(0) before the comparison.
            assertEquals(source.name(), "1 海贼王&火影忍者", hits.size() + " " + hits.get(0).getTitle());
        }
    }
}
