package sites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every video source of sites/ searched and opened through the stand-in, grouped by page shape. */
@RunWith(RobolectricTestRunner.class)
public class VideoSourcesTest {

    @Test
    public void vodInfoPages() throws Exception {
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
}
