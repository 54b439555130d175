/*
 * Searches a public music API and builds SearchItems whose data holds five file hashes plus a text
 * block of duration and size lines. detail then turns those hashes into a downList of five quality
 * options. search works on a background thread and posts its results back with runOnUiThread.
 * detail runs on the calling thread but still posts its callback through runOnUiThread.
 */
package music;

import android.app.Activity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.util.FileUtils;
import app.util.HttpClients;
import jin._05_search._01_item.SearchItem;
import callback.DetailCallback;
import callback.SearchCallback;
import source.SearchSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class KugouMusicSource extends SearchSource implements Serializable {

    public KugouMusicSource() {
        name = "酷狗音乐";
        defaultOpen = true;
    }

    @Override
    public void detail(Activity activity, String result, DetailCallback callback) {
        // Unlike the Baidu source, this work runs on the calling thread; only the callback is
        // posted to the UI thread.
        try {
            JSONObject jsonObject = new JSONObject(result);

            JSONArray downList = new JSONArray();
            JSONArray downListInfo = new JSONArray();

            JSONObject _128_mp3 = new JSONObject();
            _128_mp3.put("name", "128_mp3");
            // Each quality uses its own hash, so the five hrefs differ in both hash and quality
            // name, for example ##<HQFileHash>##320_mp3.
            _128_mp3.put("href", "#AI禁小書#KG#%title%##" + jsonObject.getString("FileHash") + "##128_mp3");
            downListInfo.put(_128_mp3);

            JSONObject _320_mp3 = new JSONObject();
            _320_mp3.put("name", "320_mp3");
            _320_mp3.put("href", "#AI禁小書#KG#%title%##" + jsonObject.getString("HQFileHash") + "##320_mp3");
            downListInfo.put(_320_mp3);

            JSONObject _1000_flac = new JSONObject();
            _1000_flac.put("name", "1000_flac");
            _1000_flac.put("href", "#AI禁小書#KG#%title%##" + jsonObject.getString("SQFileHash") + "##1000_flac");
            downListInfo.put(_1000_flac);

            JSONObject _1600_res = new JSONObject();
            _1600_res.put("name", "1600_res");
            _1600_res.put("href", "#AI禁小書#KG#%title%##" + jsonObject.getString("ResFileHash") + "##1600_res");
            downListInfo.put(_1600_res);

            JSONObject _2000_sup = new JSONObject();
            _2000_sup.put("name", "2000_sup");
            _2000_sup.put("href", "#AI禁小書#KG#%title%##" + jsonObject.getString("SuperFileHash") + "##2000_sup");
            downListInfo.put(_2000_sup);

            JSONObject jsonObjectList = new JSONObject();
            // All five options sit in one group titled 方式.
            jsonObjectList.put("title", "方式");
            jsonObjectList.put("downListInfo", downListInfo);

            downList.put(jsonObjectList);

            // text is kept from search, so the duration and size lines carry through into the
            // detail result.
            jsonObject.put("downList", downList);

            activity.runOnUiThread(() -> callback.onDetail(jsonObject.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(callback::onError);
        }
    }

    @Override
    public void search(Activity activity, String keyword, SearchCallback callback) {
        List<SearchItem> list = new ArrayList<>();

        new Thread(() -> {
            try {
                // Requests the first page of 50 results, with the keyword URL-encoded as UTF-8.
                String result = HttpClients.get("http://songsearch.kugou.com/song_search_v2?keyword=" + URLEncoder.encode(keyword, "UTF-8") + "&page=1&pagesize=50&platform=WebFilter");

                JSONArray jsonArray = new JSONObject(result).getJSONObject("data").getJSONArray("lists");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String title = jsonObject.getString("SongName");
                    String artist = jsonObject.getString("SingerName");
                    String fileHash = jsonObject.getString("FileHash");
                    String HQFileHash = jsonObject.getString("HQFileHash");
                    String SQFileHash = jsonObject.getString("SQFileHash");
                    String ResFileHash = jsonObject.getString("ResFileHash");
                    String SuperFileHash = jsonObject.getString("SuperFileHash");

                    // text is a series of #label#value lines: first the duration, then one
                    // formatted size per quality, in the same order as the options that detail
                    // builds.
                    String text = "#时长#" + jsonObject.getString("Duration") + "\n";
                    // getInt throws if a size is missing or not a number, which fails the whole
                    // search rather than just this song.
                    text += "#128_mp3_size#" + FileUtils.formatSize(jsonObject.getInt("FileSize")) + "\n";
                    text += "#320_mp3_size#" + FileUtils.formatSize(jsonObject.getInt("HQFileSize")) + "\n";
                    text += "#1000_flac_size#" + FileUtils.formatSize(jsonObject.getInt("SQFileSize")) + "\n";
                    text += "#1600_res_size#" + FileUtils.formatSize(jsonObject.getInt("ResFileSize")) + "\n";
                    text += "#2000_sup_size#" + FileUtils.formatSize(jsonObject.getInt("SuperFileSize"));

                    // The hash keys stored here are the ones detail reads with getString, so
                    // renaming any of them breaks detail.
                    JSONObject jsonObjectItem = new JSONObject();
                    jsonObjectItem.put("type", "music");
                    jsonObjectItem.put("title", title + " - " + artist);
                    jsonObjectItem.put("FileHash", fileHash);
                    jsonObjectItem.put("HQFileHash", HQFileHash);
                    jsonObjectItem.put("SQFileHash", SQFileHash);
                    jsonObjectItem.put("ResFileHash", ResFileHash);
                    jsonObjectItem.put("SuperFileHash", SuperFileHash);
                    jsonObjectItem.put("text", text);
                    list.add(new SearchItem(title + " - " + artist, jsonObjectItem.toString()));
                }

                // Zero songs is reported through onError, not as an empty list.
                activity.runOnUiThread(() -> {
                    if (list.size() > 0)
                        callback.onResult(list);
                    else
                        callback.onError();
                });
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(callback::onError);
            }
        }).start();
    }

}
