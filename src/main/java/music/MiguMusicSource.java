/*
 * Searches the Migu music service for songs and turns a chosen result into a list of download
 * entries in three qualities. search starts a background thread that fetches one JSON result page,
 * turns each song into a SearchItem, and posts the list to the UI thread. Each SearchItem carries
 * a JSON string holding type, title, id and a text block of file sizes. detail takes a JSON string
 * with an id, adds a downList group, and posts it back through the callback. No state is shared
 * between calls beyond the name and defaultOpen fields set once in the constructor.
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

public class MiguMusicSource extends SearchSource implements Serializable {
    /**
     * Sets the inherited name and defaultOpen fields, with defaultOpen set to true.
     */
    public MiguMusicSource() {
        name = "咪咕音乐";
        defaultOpen = true;
    }


    /**
     * Returns the given info object with a downList holding one group of three quality entries.
     * info must be a JSON object with an "id" key; a missing key or malformed info ends in
     * onError. The work runs on the caller's thread, and only the callback is posted to the UI
     * thread.
     */
    @Override
    public void detail(Activity context, String info, DetailCallback callback) {
        try {
            JSONObject infoJson = new JSONObject(info);
            JSONArray downList = new JSONArray();
            JSONArray items = new JSONArray();

            // the quality suffix (PQ/HQ/SQ) selects the bitrate when the link is resolved
            JSONObject pqItem = new JSONObject();
            pqItem.put("name", "128_mp3");
            // The href is a fixed prefix, the MG tag, a literal %title% placeholder left unfilled
            // here, then the id and the quality suffix, each after "##"; for id "123" the result
            // ends in "%title%##123##PQ".
            pqItem.put("href", "#AI禁小書#MG#%title%##" + infoJson.getString("id") + "##PQ");
            items.put(pqItem);


            JSONObject hqItem = new JSONObject();
            hqItem.put("name", "320_mp3");
            hqItem.put("href", "#AI禁小書#MG#%title%##" + infoJson.getString("id") + "##HQ");
            items.put(hqItem);

            JSONObject sqItem = new JSONObject();
            sqItem.put("name", "2000_flac");
            sqItem.put("href", "#AI禁小書#MG#%title%##" + infoJson.getString("id") + "##SQ");
            items.put(sqItem);

            // downList is an array of groups, each with a title and a downListInfo array of
            // name/href entries; this source always adds exactly one group.
            JSONObject normal = new JSONObject();
            normal.put("title", "列表");
            normal.put("downListInfo", items);
            downList.put(normal);

            // put replaces any downList already in info, and every other key of info passes
            // through unchanged into the result.
            infoJson.put("downList", downList);

            context.runOnUiThread(() -> callback.onDetail(infoJson.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            context.runOnUiThread(callback::onError);
        }
    }

    @Override
    public void search(Activity context, String keyword, SearchCallback callback) {
        // The list is filled only by the worker thread and read only inside the runnable it posts
        // afterwards, so it is never touched by two threads at once.
        List<SearchItem> list = new ArrayList<>();
        // The request runs on a new thread because Android does not allow network calls on the
        // main thread; search itself returns at once.
        new Thread(() -> {
            try {
                // Asks for one page of up to 100 results (pageNo=1, pageSize=100) and puts the
                // keyword into the URL encoded.
                String html = HttpClients.get("http://pd.musicapp.migu.cn/MIGUM2.0/v1.0/content/search_all.do" +
                                "?&ua=Android_migu&version=5.0.1&text=" + URLEncoder.encode(keyword, "UTF-8") + "&pageNo=1" +
                                "&pageSize=100&searchSwitch=%7B%22song%22%3A1%2C%22album%22%3A0%2C" +
                                "%22singer%22%3A0%2C%22tagSong%22%3A1%2C%22mvSong%22%3A0%2C%22songlist%22%3A0%2C" +
                                "%22bestShow%22%3A1%7D",
                        new String[][]{
                                {
                                        "User-Agent",
                                        "Mozilla/5.0 (Symbian/3; Series60/5.2 NokiaN8-00/012.002; Profile/MIDP-2.1 Configuration/CLDC-1.1 ) AppleWebKit/533.4 (KHTML, like Gecko) NokiaBrowser/7.3.0 Mobile Safari/533.4 3gpp-gba"
                                }
                        });

                // The response body is JSON despite the variable name.
                JSONObject object = new JSONObject(html);
                // If songResultData or result is missing, this throws and is reported as
                // onError, not as an empty list.
                JSONArray songs = object.getJSONObject("songResultData").getJSONArray("result");
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject song = songs.getJSONObject(i);
                    String songTitle = song.getString("name");
                    StringBuilder songArt = new StringBuilder();
                    JSONArray songArtist = song.getJSONArray("singers");
                    // Singer names are joined with commas, so ["A", "B"] gives "A,B"; a song with
                    // no singers gives an empty string, and the title then ends in " - ".
                    for (int j = 0; j < songArtist.length(); j++) {
                        if (j != 0) {
                            songArt.append(",");
                        }
                        songArt.append(songArtist.getJSONObject(j).getString("name"));
                    }
                    String songId = song.getString("contentId");

                    // rateFormats index 1..3 hold the 128k, 320k and flac sizes when present
                    StringBuilder text = new StringBuilder();
                    // Arrays with zero or one entry are skipped and text stays empty; index 0 is
                    // never read.
                    if (song.has("rateFormats") && song.getJSONArray("rateFormats").length() > 1) {
                        JSONArray rateFormats = song.getJSONArray("rateFormats");
                        // With four entries, indexes 1, 2 and 3 give the 128k, 320k and flac
                        // sizes, each line after the first starting on a new line.
                        if (rateFormats.length() == 4) {
                            text.append("#128_mp3_size#");
                            // getInt throws if a size is missing or not a number, and that fails
                            // the whole search rather than just this song.
                            text.append(FileUtils.formatSize(rateFormats.getJSONObject(1).getInt("size")));
                            text.append("\n");
                            text.append("#320_mp3_size#");
                            text.append(FileUtils.formatSize(rateFormats.getJSONObject(2).getInt("size")));
                            text.append("\n");
                            text.append("#2000_flac_size#");
                            text.append(FileUtils.formatSize(rateFormats.getJSONObject(3).getInt("size")));
                        } else if (rateFormats.length() == 3) {
                            text.append("#128_mp3_size#");
                            text.append(FileUtils.formatSize(rateFormats.getJSONObject(1).getInt("size")));
                            text.append("\n");
                            text.append("#320_mp3_size#");
                            text.append(FileUtils.formatSize(rateFormats.getJSONObject(2).getInt("size")));
                            text.append("\n");
                            text.append("#2000_flac_size#");
                            text.append("0");
                        } else {
                            text.append("#128_mp3_size#");
                            text.append(FileUtils.formatSize(rateFormats.getJSONObject(1).getInt("size")));
                            text.append("\n");
                            text.append("#320_mp3_size#");
                            text.append("0");
                            text.append("\n");
                            text.append("#2000_flac_size#");
                            text.append("0");
                        }
                    }

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "music");
                    jsonObject.put("title", songTitle + " - " + songArt);
                    jsonObject.put("id", songId);
                    jsonObject.put("text", text);

                    // The same "title - artists" string is used both as the item label and as the
                    // title inside the JSON.
                    list.add(new SearchItem(songTitle + " - " + songArt, jsonObject.toString()));
                }
                // The result is posted once, after every song has been parsed; nothing is
                // delivered part way through.
                context.runOnUiThread(() -> {
                    // An empty result list is reported as onError rather than as an empty
                    // success.
                    if (list.size() > 0) {
                        callback.onResult(list);
                    } else {
                        callback.onError();
                    }
                });
            } catch (Exception e) {
                // Any failure, whether network, encoding or parsing, discards any songs already
                // parsed and reports only onError.
                e.printStackTrace();
                context.runOnUiThread(callback::onError);
            }
        }).start();
    }
}
