package standin;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The video sites of the stand-in (see SiteServer): one small catalogue that every video host serves
 * in the page shape its source's selectors read. Search filters the catalogue by the keyword in the
 * title, /detail/{id}.html renders one title, and the listing pages (Dazahui, Yzys) page it by
 * PAGE_SIZE. Episode links are http://{host}/play/{id}/{group}-{episode}.{m3u8|mp4}.
 */
final class VideoSites implements Site {

    static final int PAGE_SIZE = 3;

    static final class Video {
        final int id;
        final String title, intro;
        /** Episode names of the "m3u8" group and of the "mp4" group (none: no such group). */
        final String[] m3u8, mp4;

        Video(int id, String title, String intro, String[] m3u8, String... mp4) {
            this.id = id;
            this.title = title;
            this.intro = intro;
            this.m3u8 = m3u8;
            this.mp4 = mp4;
        }

        String[] groups() {
            return mp4.length == 0 ? new String[]{"m3u8"} : new String[]{"m3u8", "mp4"};
        }

        String[] episodes(int group) {
            return group == 0 ? m3u8 : mp4;
        }
    }

    private static final String[] THREE = {"第01集", "第02集", "第03集"};
    /**
     * Every host serves this same fixed set of five listed titles plus MEDLEY, whereas each real
     * site has its own, much larger catalogue.
     */
    static final Video[] CATALOGUE = {
            new Video(1, "星际穿越", "一队探险家穿越虫洞为人类寻找新家园。", new String[]{"正片"}),
            new Video(2, "星际牛仔", "赏金猎人们在太阳系里追捕逃犯。", THREE, THREE),
            new Video(3, "流浪地球", "太阳即将毁灭，人类带着地球逃离太阳系。", new String[]{"正片"}, "正片"),
            new Video(4, "大江大河", "改革开放年代三个年轻人的奋斗。", new String[]{"第01集", "第02集"}),
            new Video(5, "海贼王", "路飞和伙伴们出海寻找传说中的宝藏。", THREE),
    };
    /** Found by search only, on no listing page: a title holding a character reserved in URLs. */
    static final Video MEDLEY = new Video(6, "海贼王&火影忍者", "两部动画的合集。", new String[]{"正片"});

    static void register(Map<String, Site> sites) {
        for (String host : new String[]{"okokzy.cc", "www.1977zy.com", "zy.bajieziyuan.com", "www.zuixinzy.com",
                "dbzyz.com", "www.subo8988.com", "wolongzy.net", "www.kubozy.net", "www.ziyuanpian.net", "zuidazy.net",
                "yongjiuzy.cc", "www.czhiziyuan.com", "131zy.vip", "www.caijizy.com"}) {
            String shape = host.equals("dbzyz.com") || host.equals("wolongzy.net") ? host
                    : host.equals("yongjiuzy.cc") || host.equals("zy.bajieziyuan.com") || host.equals("www.caijizy.com") ? "input"
                    : "vod";
            sites.put(host, new VideoSites(host, shape));
        }
        // these three keep the description in the first div.vodplayinfo
        for (String host : new String[]{"www.605zy.com", "www.haku77.com", "gaoqingzy.com"}) {
            sites.put(host, new VideoSites(host, "vodIntroFirst"));
        }
        for (String host : new String[]{"vip.taoslove.cn", "www.dazahui123.com", "yzys.top"}) {
            sites.put(host, new VideoSites(host, host));
        }
    }

    private static final Pattern DETAIL = Pattern.compile("/detail/(\\d+)\\.html");
    private static final Pattern LISTING = Pattern.compile("(?:/type/\\d+/|/page/)(\\d+)\\.html|/new\\.html");
    private static final Pattern KEYWORD = Pattern.compile("(?:[?&]wd=|wd-|searchword=|/s/)([^&/.]*)");

    private final String host, shape;

    private VideoSites(String host, String shape) {
        this.host = host;
        this.shape = shape;
    }

    @Override
    public MockResponse serve(RecordedRequest request) {
        try {
            String path = request.getPath();
            Matcher m;
            if ((m = DETAIL.matcher(path)).matches()) {
                int id = Integer.parseInt(m.group(1));
                return id < 1 || id > CATALOGUE.length ? null : html(detail(CATALOGUE[id - 1]));
            }
            if ((shape.equals("www.dazahui123.com") || shape.equals("yzys.top")) && (m = LISTING.matcher(path)).find()) {
                int page = m.group(1) == null ? 1 : Integer.parseInt(m.group(1));
                List<Video> items = new ArrayList<>();
                for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(page * PAGE_SIZE, CATALOGUE.length); i++) {
                    items.add(CATALOGUE[i]);
                }
                return html(listing(items, path.equals("/new.html")));
            }
            if ((m = KEYWORD.matcher(path)).find()) {
                String keyword = URLDecoder.decode(m.group(1), "UTF-8");
                List<Video> hits = new ArrayList<>();
                for (Video video : CATALOGUE) if (video.title.contains(keyword)) hits.add(video);
                if (MEDLEY.title.contains(keyword)) hits.add(MEDLEY);
                return shape.equals("vip.taoslove.cn") ? new MockResponse().setBody(json(hits)) : html(search(hits));
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body>" + body + "</body></html>");
    }

    private String detailLink(Video video) {
        return "http://" + host + "/detail/" + video.id + ".html";
    }

    private String image(Video video) {
        return "http://" + host + "/img/" + video.id + ".jpg";
    }

    private String episodeLink(Video video, int group, int episode) {
        return "http://" + host + "/play/" + video.id + "/" + (group + 1) + "-" + (episode + 1) + (group == 0 ? ".m3u8" : ".mp4");
    }

    private String search(List<Video> hits) {
        StringBuilder b = new StringBuilder();
        if (shape.equals("yzys.top")) b.append("<div class=\"fed-part-layout fed-back-whits\">");
        for (Video v : hits) {
            String a = "<a href=\"" + detailLink(v) + "\">" + v.title + "</a>";
            switch (shape) {
                case "vod":
                case "vodIntroFirst":
                    b.append("<span class=\"xing_vb4\">").append(a).append("</span><ul class=\"nr\"><li>").append(a).append("</li></ul>");
                    break;
                case "input":
                    b.append("<table><tr class=\"DianDian\"><td>").append(a).append("</td></tr></table>");
                    break;
                case "dbzyz.com":
                    b.append(a.replace("<a ", "<a class=\"videoName\" "));
                    break;
                case "wolongzy.net":
                    b.append("<ul class=\"videoContent\"><li>").append(a).append("</li></ul>");
                    break;
                case "www.dazahui123.com":
                    b.append(movieItem(v));
                    break;
                case "yzys.top":
                    b.append("<dl><dt><a href=\"").append(detailLink(v)).append("\"></a></dt><dd><h1>").append(a).append("</h1></dd></dl>");
                    break;
            }
        }
        return shape.equals("yzys.top") ? b.append("</div>").toString() : b.toString();
    }

    private String movieItem(Video v) {
        return "<div class=\"movie-item\"><a href=\"" + detailLink(v) + "\" title=\"" + v.title + "\"><img src=\"" + image(v) + "\"></a></div>";
    }

    /** Dazahui's new.html gives the title as the link's text, not its title attribute. */
    private String listing(List<Video> items, boolean newReleases) {
        StringBuilder b = new StringBuilder(shape.equals("yzys.top") ? "<ul class=\"fed-list-info fed-part-rows\">"
                : newReleases ? "<ul id=\"resize_list\">" : "");
        for (Video v : items) {
            if (shape.equals("yzys.top")) {
                b.append("<li><a href=\"").append(detailLink(v)).append("\" data-original=\"").append(image(v))
                        .append("\"></a><a href=\"").append(detailLink(v)).append("\">").append(v.title).append("</a></li>");
            } else if (newReleases) {
                b.append("<li><a href=\"").append(detailLink(v)).append("\"><img data-src=\"").append(image(v))
                        .append("\">").append(v.title).append("</a></li>");
            } else {
                b.append(movieItem(v));
            }
        }
        return shape.equals("yzys.top") || newReleases ? b.append("</ul>").toString() : b.toString();
    }

    /** Renders the groups, each through one format with %1$s group title, %2$s its episodes. */
    private String groups(Video v, String groupFormat, String episodeFormat) {
        StringBuilder b = new StringBuilder();
        String[] groups = v.groups();
        for (int g = 0; g < groups.length; g++) {
            StringBuilder episodes = new StringBuilder();
            String[] names = v.episodes(g);
            for (int e = 0; e < names.length; e++) {
                episodes.append(String.format(episodeFormat, names[e], episodeLink(v, g, e)));
            }
            b.append(String.format(groupFormat, groups[g], episodes));
        }
        return b.toString();
    }

    private String detail(Video v) {
        switch (shape) {
            case "vod":
            case "vodIntroFirst":
                return "<div class=\"vodInfo\"><h2>" + v.title + "</h2></div>"
                        + (shape.equals("vod") ? "<div class=\"vodplayinfo\">剧情介绍</div>" : "")
                        + "<div class=\"vodplayinfo\">" + v.intro + "</div>"
                        + "<div class=\"vodplayinfo\">" + groups(v, "<h3>%s</h3><ul>%s</ul>", "<li>%s$%s</li>") + "</div>";
            case "input":
                return "<div class=\"videoDetail\"><ul><li>影片名称:" + v.title + "</li><li>影片演员:</li></ul></div>"
                        + "<div class=\"contentNR\">" + v.intro + "</div>"
                        + "<div class=\"contentURL\">" + groups(v, "%2$s", "<input type=\"checkbox\" value=\"%s$%s\">") + "</div>";
            case "dbzyz.com":
                return "<p class=\"whitetitle\">" + v.title + "</p>"
                        + "<div class=\"ardess\">" + groups(v, "<h4><div><a>%s</a></div></h4><div class=\"playlist wbox\"><ul>%s</ul></div>",
                        "<li><a>%s$%s</a></li>") + "</div>"
                        + "<div class=\"ardess\">类型：</div>"
                        + "<div class=\"ardess\"><div class=\"playlist wbox\">" + v.intro + "</div></div>";
            case "wolongzy.net":
                return "<div class=\"width1200 white\"><p class=\"whitetitle\">名称：" + v.title + "</p></div>"
                        + "<div class=\"width1200 white\">" + v.intro + "</div>"
                        + "<div class=\"width1200 white\">" + groups(v, "<h4><div>%s</div></h4><div class=\"playlist wbox\"><ul>%s</ul></div>",
                        "<li><a><font>%s %s</font></a></li>") + "</div>";
            case "www.dazahui123.com":
                return "<h1 class=\"movie-title\">" + v.title + "</h1><p class=\"summary\">" + v.intro + "</p>"
                        + groups(v, "<div class=\"panel-heading\"><strong>%s</strong></div><ul class=\"dslist-group\">%s</ul>",
                        "<li><a href=\"%2$s\">%1$s</a></li>");
            case "yzys.top":
                String tabs = "<div class=\"fed-tabs-boxs\"><ul class=\"fed-part-rows\">" + groups(v, "<li><a>%s</a></li>", "") + "</ul></div>";
                return "<h1 class=\"fed-part-eone fed-font-xvi\"><a>" + v.title + "</a></h1>"
                        + "<p class=\"fed-padding fed-part-both fed-text-muted\">" + v.intro + "</p>" + tabs
                        + groups(v, "<div class=\"fed-drop-boxs fed-drop-btms fed-matp-v\"><ul><li>排序</li></ul><ul>%2$s</ul></div>",
                        "<li><a href=\"%2$s\">%1$s</a></li>");
            default:
                return null;
        }
    }

    /** TaoSlove's vod API: the whole detail in each hit, non-ASCII written as \\uXXXX like the real one. */
    private String json(List<Video> hits) {
        StringBuilder b = new StringBuilder("{\"code\":1,\"list\":[");
        for (Video v : hits) {
            String from = String.join("$$$", v.groups());
            String urls = groups(v, "%2$s$$$", "%s$%s#").replace("#$$$", "$$$");
            b.append(b.charAt(b.length() - 1) == '[' ? "" : ",")
                    .append("{\"vod_id\":").append(v.id).append(",\"vod_name\":\"").append(v.title)
                    .append("\",\"vod_content\":\"").append(v.intro).append("\",\"vod_play_from\":\"").append(from)
                    .append("\",\"vod_play_url\":\"").append(urls, 0, urls.length() - 3).append("\"}");
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : b.append("]}").toString().toCharArray()) {
            escaped.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return escaped.toString();
    }
}
