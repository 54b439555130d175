/*
 * Searches the QQ music service and builds a list of download entries in eight formats for a
 * chosen song. search fetches a JSONP page on a new thread, strips the wrapper, and turns
 * data.song.list into SearchItems. Each item carries a JSON string with type, title, id, mediaMid
 * and a text of nonzero file sizes. detail needs both id and mediaMid from that JSON to build file
 * names. Unlike search, detail calls its callback directly on the calling thread.
 */
package music;

import android.app.Activity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jin._05_search._01_item.SearchItem;
import callback.DetailCallback;
import callback.SearchCallback;
import source.SearchSource;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.FileUtils;
import app.util.HttpClients;

public class QqMusicSource extends SearchSource implements Serializable {
    /**
     * Sets the inherited name and defaultOpen fields, with defaultOpen set to true.
     */
    public QqMusicSource() {
        name = "扣扣音乐";
        defaultOpen = true;
    }

    /**
     * info must carry both "id" and "mediaMid"; if either is missing this throws and ends in
     * onError. It adds eight entries in one group, ordered by the number that leads each name:
     * 48, 96, 128, 192, 192, 320, 1000, 2000.
     */
    @Override
    public void detail(Activity context, String info, DetailCallback callback) {
        try {
            JSONObject infoJson = new JSONObject(info);
            JSONArray downList = new JSONArray();
            JSONArray items = new JSONArray();

            // each href carries the file name: quality prefix + media mid + extension
            JSONObject m4a48 = new JSONObject();
            m4a48.put("name", "48_m4a");
            // For example, with id "X1" and mediaMid "abc", this entry's href ends in
            // "%title%##X1##C200abc.m4a".
            m4a48.put("href", "#AI禁小書#QQ#%title%##" + infoJson.getString("id") + "##C200" + infoJson.getString("mediaMid") + ".m4a");
            items.put(m4a48);

            JSONObject m4a96 = new JSONObject();
            m4a96.put("name", "96_m4a");
            m4a96.put("href", "#AI禁小書#QQ#%title%##" + infoJson.getString("id") + "##C400" + infoJson.getString("mediaMid") + ".m4a");
            items.put(m4a96);

            JSONObject mp3128 = new JSONObject();
            mp3128.put("name", "128_mp3");
            mp3128.put("href", "#AI禁小書#QQ#%title%##" + infoJson.getString("id") + "##M500" + infoJson.getString("mediaMid") + ".mp3");
            items.put(mp3128);

            JSONObject aac192 = new JSONObject();
            aac192.put("name", "192_aac");
            // This 192 entry uses the .m4a extension under a C600 prefix, while the ogg entry
            // below uses O600 with .ogg.
            aac192.put("href", "#AI禁小書#QQ#%title%##" + infoJson.getString("id") + "##C600" + infoJson.getString("mediaMid") + ".m4a");
            items.put(aac192);

            JSONObject ogg192 = new JSONObject();
            ogg192.put("name", "192_ogg");
            ogg192.put("href", "#AI禁小書#QQ#%title%##" + infoJson.getString("id") + "##O600" + infoJson.getString("mediaMid") + ".ogg");
            items.put(ogg192);

            JSONObject mp3320 = new JSONObject();
            mp3320.put("name", "320_mp3");
            mp3320.put("href", "#AI禁小書#QQ#%title%##" + infoJson.getString("id") + "##M800" + infoJson.getString("mediaMid") + ".mp3");
            items.put(mp3320);

            JSONObject ape = new JSONObject();
            ape.put("name", "1000_ape");
            ape.put("href", "#AI禁小書#QQ#%title%##" + infoJson.getString("id") + "##A000" + infoJson.getString("mediaMid") + ".ape");
            items.put(ape);

            JSONObject flac = new JSONObject();
            flac.put("name", "2000_flac");
            flac.put("href", "#AI禁小書#QQ#%title%##" + infoJson.getString("id") + "##F000" + infoJson.getString("mediaMid") + ".flac");
            items.put(flac);

            JSONObject normal = new JSONObject();
            normal.put("title", "方式");
            normal.put("downListInfo", items);
            downList.put(normal);

            infoJson.put("downList", downList);

            // There is no runOnUiThread here, so onDetail and onError run on whatever thread
            // called detail.
            callback.onDetail(infoJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }

    @Override
    public void search(Activity context, String keyword, SearchCallback callback) {
        // The list is written by the worker thread and read only in the runnable it posts once
        // parsing ends.
        List<SearchItem> list = new ArrayList<>();
        new Thread(() -> {
            try {
                // The request asks for page 1 with n=50 results in JSONP format and, unlike the
                // other sources, sends no User-Agent header.
                String html = HttpClients.get("https://c.y.qq.com/soso/fcgi-bin/client_search_cp?ct=24" +
                        "&qqmusic_ver=1298&new_json=1&remoteplace=txt.yqq.center&t=0&aggr=1&cr=1" +
                        "&catZhida=1&lossless=0&flag_qc=0&p=1&n=50&w=" + URLEncoder.encode(keyword, "UTF-8") + "&g_tk=5381&loginUin=0" +
                        "&hostUin=0&format=jsonp&inCharset=utf8&outCharset=utf-8&notice=0&" +
                        "platform=yqq&needNewCode=0");
                // strip the JSONP callback wrapper
                int first = html.indexOf("(");
                // For "cb({...})", first is 2 and substring(3, length - 1) leaves "{...}". If the
                // body has no "(", first is -1, the substring starts at 0 and only the last
                // character is dropped, so parsing fails and onError follows.
                JSONObject object = new JSONObject(html.substring(first + 1, html.length() - 1));
                // A missing data.song.list throws and is reported as onError.
                JSONArray songs = object.getJSONObject("data").getJSONObject("song").getJSONArray("list");
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject song = songs.getJSONObject(i);
                    String songTitle = song.getString("title");
                    StringBuilder songArt = new StringBuilder();
                    JSONArray songArtist = song.getJSONArray("singer");
                    for (int j = 0; j < songArtist.length(); j++) {
                        if (j != 0) {
                            songArt.append(",");
                        }
                        // Singer names come from each singer's "title" key and are joined with
                        // commas.
                        songArt.append(songArtist.getJSONObject(j).getString("title"));
                    }
                    String songId = song.getString("mid");
                    // mediaMid is read from the nested file object; detail later needs it to build
                    // every file name.
                    String mediaMid = song.getJSONObject("file").getString("media_mid");
                    String text = "";
                    // A size is listed only when it is nonzero, and each of the first three lines
                    // ends with a newline. So a song with only a 128k size gives text ending in
                    // "\n". getInt throws if any of the four size keys is missing, which fails the
                    // whole search.
                    if (song.getJSONObject("file").getInt("size_128") != 0) {
                        text += "#128_mp3_size#" + FileUtils.formatSize(song.getJSONObject("file").getInt("size_128")) + "\n";
                    }
                    if (song.getJSONObject("file").getInt("size_320") != 0) {
                        text += "#320_mp3_size#" + FileUtils.formatSize(song.getJSONObject("file").getInt("size_320")) + "\n";
                    }
                    if (song.getJSONObject("file").getInt("size_ape") != 0) {
                        text += "#1000_ape_size#" + FileUtils.formatSize(song.getJSONObject("file").getInt("size_ape")) + "\n";
                    }
                    if (song.getJSONObject("file").getInt("size_flac") != 0) {
                        // The flac line has no trailing newline, so text ends without one only
                        // when the flac size is nonzero.
                        text += "#2000_flac_size#" + FileUtils.formatSize(song.getJSONObject("file").getInt("size_flac"));
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "music");
                    jsonObject.put("title", songTitle + " - " + songArt);
                    jsonObject.put("id", songId);
                    // mediaMid is stored next to id because detail reads both keys and throws if
                    // either is absent.
                    jsonObject.put("mediaMid", mediaMid);
                    jsonObject.put("text", text);

                    list.add(new SearchItem(songTitle + " - " + songArt, jsonObject.toString()));
                }
                // An empty result list is reported as onError.
                context.runOnUiThread(() -> {
                    if (list.size() > 0) {
                        callback.onResult(list);
                    } else {
                        callback.onError();
                    }
                });

            } catch (Exception e) {
                // Any failure drops the songs parsed so far and reports only onError on the UI
                // thread.
                e.printStackTrace();
                context.runOnUiThread(callback::onError);
            }
        }).start();
    }
}
