/*
 * Searches the NetEase music service and builds a list of download entries in four bitrates for a
 * chosen song. search runs the request on a new thread and parses result.songs into SearchItems.
 * Each item carries a JSON string with type, title, id and an empty text. detail reads the id from
 * such a JSON string and adds one downList group, posting the result to the UI thread. The
 * constructor sets the inherited name and defaultOpen fields.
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

import app.util.HttpClients;

public class NeteaseMusicSource extends SearchSource implements Serializable {
    public NeteaseMusicSource() {
        name = "网易云音乐";
        defaultOpen = true;
    }

    /**
     * info must be a JSON object with an "id" key, otherwise this ends in onError. It builds
     * four entries in one group, and %title% stays literal in every href.
     */
    @Override
    public void detail(Activity activity, String info, DetailCallback callback) {
        try {
            JSONObject infoJson = new JSONObject(info);
            JSONArray downList = new JSONArray();
            JSONArray items = new JSONArray();
            // the trailing number is the requested bitrate
            JSONObject item128 = new JSONObject();
            item128.put("name", "128_mp3");
            // The href has the same layout as the other sources but with the WY tag and a number
            // after the id; for id "42" this entry ends in "%title%##42##128000".
            item128.put("href", "#AI禁小書#WY#%title%##" + infoJson.getString("id") + "##128000");
            items.put(item128);

            JSONObject item192 = new JSONObject();
            item192.put("name", "192_mp3");
            item192.put("href", "#AI禁小書#WY#%title%##" + infoJson.getString("id") + "##192000");
            items.put(item192);

            JSONObject item320 = new JSONObject();
            item320.put("name", "320_mp3");
            item320.put("href", "#AI禁小書#WY#%title%##" + infoJson.getString("id") + "##320000");
            items.put(item320);

            JSONObject item2000 = new JSONObject();
            item2000.put("name", "2000_flac");
            // The flac entry's trailing number is 999000, and it does not match the 2000 in its
            // name.
            item2000.put("href", "#AI禁小書#WY#%title%##" + infoJson.getString("id") + "##999000");
            items.put(item2000);

            JSONObject normal = new JSONObject();
            normal.put("title", "方式");
            normal.put("downListInfo", items);
            downList.put(normal);

            // Any downList already in info is replaced, and all other keys of info are kept.
            infoJson.put("downList", downList);

            // infoJson is serialized inside the posted runnable, on the UI thread, after the put
            // above has finished.
            activity.runOnUiThread(() -> callback.onDetail(infoJson.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(callback::onError);
        }
    }

    @Override
    public void search(Activity activity, String keyword, SearchCallback callback) {
        // The list is written by the worker thread and read only in the runnable it posts after
        // the loop.
        List<SearchItem> list = new ArrayList<>();
        new Thread(() -> {
            try {
                // Takes the first 50 results (limit=50, offset=0) and puts the keyword into the
                // URL encoded.
                String html = HttpClients.get("http://music.163.com/api/search/pc/?s="
                                + URLEncoder.encode(keyword, "UTF-8") + "&limit=50&type=1&offset=0",
                        new String[][]{
                                {
                                        "User-Agent",
                                        "Mozilla/5.0 (Symbian/3; Series60/5.2 NokiaN8-00/012.002; Profile/MIDP-2.1 Configuration/CLDC-1.1 ) AppleWebKit/533.4 (KHTML, like Gecko) NokiaBrowser/7.3.0 Mobile Safari/533.4 3gpp-gba"
                                }
                        });
                // The response body is parsed as JSON; a body that is not JSON throws and ends in
                // onError.
                JSONObject object = new JSONObject(html);
                // A missing result or songs key throws and is reported as onError.
                JSONArray songs = object.getJSONObject("result").getJSONArray("songs");
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject song = songs.getJSONObject(i);
                    String songTitle = song.getString("name");
                    StringBuilder songArt = new StringBuilder();
                    JSONArray songArtist = song.getJSONArray("artists");
                    // Artist names are joined with commas with no space, for example "A,B"; an
                    // empty artists array leaves songArt empty.
                    for (int j = 0; j < songArtist.length(); j++) {
                        if (j != 0) {
                            songArt.append(",");
                        }
                        songArt.append(songArtist.getJSONObject(j).getString("name"));
                    }
                    // getString also accepts a numeric id and returns it as text, so the id in the
                    // item JSON is always a string.
                    String songId = song.getString("id");

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "music");
                    jsonObject.put("title", songTitle + " - " + songArt);
                    jsonObject.put("id", songId);
                    // This source adds no size information, so text is always empty.
                    jsonObject.put("text", "");

                    list.add(new SearchItem(songTitle + " - " + songArt, jsonObject.toString()));
                }
                // An empty result list is reported as onError.
                activity.runOnUiThread(() -> {
                    if (list.size() > 0) {
                        callback.onResult(list);
                    } else {
                        callback.onError();
                    }
                });
            } catch (Exception e) {
                // Any exception, including a failed request, drops the songs parsed so far and
                // reports only onError.
                e.printStackTrace();
                activity.runOnUiThread(callback::onError);
            }
        }).start();
    }
}
