package standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the real music APIs the music sources read (QQ, NetEase, Kugou, Kuwo, Migu, Xiami,
 * Baidu). Each host answers its search in the shape its source parses, from a small song catalogue
 * filtered by the keyword (title or singer). Xiami hands out its token cookie first and refuses a
 * search not signed with it; its listen links point back at this server.
 */
public final class MusicSites {

    static final String XIAMI_TOKEN = "standintoken";
    /** The bytes every listen link serves. */
    public static final String AUDIO = "ID3 stand-in audio";

    /** Every song has the same file sizes; the APE size is zero. */
    static final long SIZE_128 = 4_000_000, SIZE_320 = 10_000_000, SIZE_FLAC = 30_000_000;

    static final class Song {
        final int id;
        final String title;
        final String[] singers;

        Song(int id, String title, String... singers) {
            this.id = id;
            this.title = title;
            this.singers = singers;
        }

        String singer() {
            return String.join(",", singers);
        }

        JSONArray singers(String key) throws Exception {
            JSONArray array = new JSONArray();
            for (String singer : singers) array.put(new JSONObject().put(key, singer));
            return array;
        }
    }

    static final Song[] SONGS = {
            new Song(101, "月亮代表我的心", "邓丽君"),
            new Song(102, "甜蜜蜜", "邓丽君"),
            new Song(103, "因为爱情", "陈奕迅", "王菲"),
            new Song(104, "晴天", "周杰伦"),
            new Song(105, "甜蜜蜜&月亮代表我的心", "邓丽君"),
    };

    private MusicSites() {
    }

    /**
     * Each search reads only its keyword parameter, so paging and result-count parameters change
     * nothing and every matching catalogue song comes back in one answer, unlike the real search
     * APIs, which page their results.
     */
    public static void register(Map<String, Site> sites) {
        sites.put("c.y.qq.com", api("/soso/fcgi-bin/client_search_cp", url -> "callback("
                + new JSONObject().put("code", 0).put("data", new JSONObject().put("song", new JSONObject()
                .put("list", songs(url.queryParameter("w"), song -> new JSONObject()
                        .put("title", song.title).put("mid", "mid" + song.id).put("singer", song.singers("title"))
                        .put("file", new JSONObject().put("media_mid", "media" + song.id).put("size_128", SIZE_128)
                                .put("size_320", SIZE_320).put("size_ape", 0).put("size_flac", SIZE_FLAC)))))) + ")"));
        sites.put("music.163.com", api("/api/search/pc/", url -> new JSONObject().put("code", 200)
                .put("result", new JSONObject().put("songs", songs(url.queryParameter("s"), song -> new JSONObject()
                        .put("name", song.title).put("id", song.id).put("artists", song.singers("name")))))));
        sites.put("songsearch.kugou.com", api("/song_search_v2", url -> new JSONObject().put("status", 1)
                .put("data", new JSONObject().put("lists", songs(url.queryParameter("keyword"), song -> new JSONObject()
                        .put("SongName", song.title).put("SingerName", song.singer()).put("Duration", 240)
                        .put("FileHash", "H128" + song.id).put("FileSize", SIZE_128)
                        .put("HQFileHash", "H320" + song.id).put("HQFileSize", SIZE_320)
                        .put("SQFileHash", "HSQ" + song.id).put("SQFileSize", SIZE_FLAC)
                        .put("ResFileHash", "").put("ResFileSize", 0)
                        .put("SuperFileHash", "").put("SuperFileSize", 0))))));
        sites.put("search.kuwo.cn", api("/r.s", url -> new JSONObject()
                .put("abslist", songs(url.queryParameter("all"), song -> new JSONObject()
                        .put("SONGNAME", song.title).put("ARTIST", song.singer()).put("MUSICRID", "MUSIC_" + song.id)
                        .put("MINFO", "level:ff,bitrate:2000,format:flac,size:28.61Mb;level:p,bitrate:320,format:mp3,"
                                + "size:9.54Mb;level:h,bitrate:192,format:mp3,size:5.72Mb;level:s,bitrate:48,format:aac,size:1.43Mb")))));
        sites.put("pd.musicapp.migu.cn", api("/MIGUM2.0/v1.0/content/search_all.do", url -> new JSONObject()
                .put("code", "000000").put("songResultData", new JSONObject()
                        .put("result", songs(url.queryParameter("text"), song -> new JSONObject()
                                .put("name", song.title).put("contentId", "6000" + song.id).put("singers", song.singers("name"))
                                .put("rateFormats", new JSONArray().put(new JSONObject().put("size", 1_000_000))
                                        .put(new JSONObject().put("size", SIZE_128)).put(new JSONObject().put("size", SIZE_320))
                                        .put(new JSONObject().put("size", SIZE_FLAC))))))));
        sites.put("tingapi.ting.baidu.com", api("/v1/restserver/ting", url -> new JSONObject().put("error_code", 22000)
                .put("result", new JSONObject().put("song_info", new JSONObject()
                        .put("song_list", songs(url.queryParameter("query"), song -> new JSONObject()
                                .put("title", song.title).put("author", song.singer()).put("song_id", "" + song.id)))))));
        // Xiami: the token cookie, the cna cookie, then the signed search; listen links are served here too
        sites.put("h5api.m.xiami.com", request -> new MockResponse()
                .addHeader("Set-Cookie", "_m_h5_tk=" + XIAMI_TOKEN + "_1600000000000;Path=/;Domain=xiami.com;Max-Age=604800")
                .addHeader("Set-Cookie", "_m_h5_tk_enc=standinenc;Path=/;Domain=xiami.com;Max-Age=604800")
                .setBody("mtopjsonp1({\"ret\":[\"FAIL_SYS_TOKEN_EMPTY::令牌为空\"]})"));
        sites.put("log.mmstat.com", request -> new MockResponse()
                .addHeader("Set-Cookie", "cna=standincna; Path=/; Domain=.mmstat.com; Max-Age=630720000")
                .setBody("window.goldlog=(window.goldlog||{});goldlog.Etag=\"standincna\";"));
        Site xiamiSearch = api("/h5/mtop.alimusic.search.searchservice.searchsongs/1.0/", url -> {
            String data = url.queryParameter("data");
            if (!md5(XIAMI_TOKEN + "&" + url.queryParameter("t") + "&YOUR_APP_KEY&" + data).equals(url.queryParameter("sign")))
                return new JSONObject().put("ret", new JSONArray().put("FAIL_SYS_ILLEGAL_ACCESS::非法请求")).put("data", new JSONObject());
            String key = new JSONObject(new JSONObject(data).getString("requestStr")).getJSONObject("model").getString("key");
            return new JSONObject().put("ret", new JSONArray().put("SUCCESS::调用成功")).put("data", new JSONObject()
                    .put("data", new JSONObject().put("songs", songs(key, song -> new JSONObject()
                            .put("songName", song.title).put("singers", song.singer()).put("songId", song.id)
                            .put("listenFiles", new JSONArray()
                                    .put(listenFile(song, "l", "mp3")).put(listenFile(song, "h", "mp3")).put(listenFile(song, "s", "flac")))))));
        });
        // A HEAD answer carries the length the GET sends, and no body.
        sites.put("acs.m.xiami.com", request -> !request.getPath().startsWith("/audio/") ? xiamiSearch.serve(request)
                : request.getMethod().equals("HEAD") ? new MockResponse().setHeader("Content-Length", AUDIO.length())
                : new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(AUDIO));
    }

    static JSONObject listenFile(Song song, String quality, String format) throws Exception {
        return new JSONObject().put("quality", quality).put("format", format)
                .put("listenFile", "http://acs.m.xiami.com/audio/" + song.id + "_" + quality + "." + format);
    }

    interface Render {
        Object song(Song song) throws Exception;
    }

    /** The catalogue's songs whose title or singer holds the keyword, each rendered by render. */
    static JSONArray songs(String keyword, Render render) throws Exception {
        JSONArray array = new JSONArray();
        for (Song song : SONGS) {
            if (keyword != null && (song.title.contains(keyword) || song.singer().contains(keyword)))
                array.put(render.song(song));
        }
        return array;
    }

    interface Body {
        Object render(HttpUrl url) throws Exception;
    }

    /** A handler answering path with the rendered body, and 404 for any other path. */
    static Site api(String path, Body body) {
        return request -> {
            HttpUrl url = request.getRequestUrl();
            if (!url.encodedPath().equals(path))
                return new MockResponse().setResponseCode(404);
            try {
                return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                        .setBody(body.render(url).toString());
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
        };
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
