/*
 * Searches a public music API and turns the results into SearchItems, then expands a chosen item
 * into a download list. search fetches up to 50 songs on a background thread and stores each as a
 * JSON string holding type, title, id and an empty text. detail later parses that string, adds a
 * downList of three quality options built from the id, and passes the result back. Both methods
 * work off the main thread and report through runOnUiThread, so their callbacks run on the UI
 * thread.
 */
package music;

import android.app.Activity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.util.HttpClients;
import jin._05_search._01_item.SearchItem;
import callback.DetailCallback;
import callback.SearchCallback;
import source.SearchSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduMusicSource extends SearchSource implements Serializable {

    public BaiduMusicSource() {
        name = "百度音乐";
        defaultOpen = true;
    }

    @Override
    public void detail(Activity activity, String result, DetailCallback callback) {
        // Runs on a new thread even though it only builds JSON; the callbacks are posted back to
        // the UI thread.
        new Thread(() -> {
            try {
                JSONObject jsonObject = new JSONObject(result);

                JSONArray downList = new JSONArray();
                JSONArray downListInfo = new JSONArray();

                JSONObject _128_mp3 = new JSONObject();
                _128_mp3.put("name", "128_mp3");
                // Each href is a marker string made of a literal %title% placeholder, the song id
                // and the quality name, joined with ##. For id 123, this one ends in
                // ##123##128_mp3.
                _128_mp3.put("href", "#AI禁小書#BD#%title%##" + jsonObject.getString("id") + "##128_mp3");
                downListInfo.put(_128_mp3);

                JSONObject _320_mp3 = new JSONObject();
                _320_mp3.put("name", "320_mp3");
                _320_mp3.put("href", "#AI禁小書#BD#%title%##" + jsonObject.getString("id") + "##320_mp3");
                downListInfo.put(_320_mp3);

                JSONObject _2000_flac = new JSONObject();
                _2000_flac.put("name", "2000_flac");
                _2000_flac.put("href", "#AI禁小書#BD#%title%##" + jsonObject.getString("id") + "##2000_flac");
                downListInfo.put(_2000_flac);

                JSONObject jsonObjectList = new JSONObject();
                // A single group titled 列表 holds the three options; downList is an array of such
                // groups.
                jsonObjectList.put("title", "列表");
                jsonObjectList.put("downListInfo", downListInfo);

                downList.put(jsonObjectList);

                // Resets text to empty, overwriting whatever text search stored.
                jsonObject.put("text", "");
                jsonObject.put("downList", downList);

                activity.runOnUiThread(() -> callback.onDetail(jsonObject.toString()));
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed result string or a missing id ends up here.
                activity.runOnUiThread(callback::onError);
            }
        }).start();
    }

    @Override
    public void search(Activity activity, String keyword, SearchCallback callback) {
        // Only the worker thread fills the list, and it is handed to the callback after the loop
        // finishes.
        List<SearchItem> list = new ArrayList<>();

        new Thread(() -> {
            try {
                // The keyword is URL-encoded as UTF-8, only the first page of 50 results is
                // requested, and a mobile browser User-Agent header is sent.
                String result = HttpClients.get("http://tingapi.ting.baidu.com/v1/restserver/ting?format=json&method=baidu.ting.search.merge&query=" + URLEncoder.encode(keyword, "UTF-8") + "&page_no=1&page_size=50", new String[][]{{"User-Agent", "Mozilla/5.0 (Symbian/3; Series60/5.2 NokiaN8-00/012.002; Profile/MIDP-2.1 Configuration/CLDC-1.1 ) AppleWebKit/533.4 (KHTML, like Gecko) NokiaBrowser/7.3.0 Mobile Safari/533.4 3gpp-gba"}});

                // If any level of result.song_info.song_list is missing, this throws and the whole
                // search is reported as an error.
                JSONArray jsonArray = new JSONObject(result).getJSONObject("result").getJSONObject("song_info").getJSONArray("song_list");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String title = jsonObject.getString("title");
                    String artist = jsonObject.getString("author");
                    String id = jsonObject.getString("song_id");

                    JSONObject jsonObjectItem = new JSONObject();
                    jsonObjectItem.put("type", "music");
                    jsonObjectItem.put("title", title + " - " + artist);
                    jsonObjectItem.put("id", id);
                    jsonObjectItem.put("text", "");
                    // The shown title is "title - artist". The data string carries song_id as id,
                    // which detail reads back.
                    list.add(new SearchItem(title + " - " + artist, jsonObjectItem.toString()));
                }

                activity.runOnUiThread(() -> {
                    // An empty list is reported through onError rather than as an empty onResult.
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
