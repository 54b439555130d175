/*
 * Searches a public music API and builds SearchItems whose data holds a numeric id and, when
 * present, file sizes taken from each song's MINFO field. detail turns the id into nine download
 * options across aac, wma, mp3, ape and flac. search runs on a background thread, while detail
 * runs on the caller's thread. Both report through runOnUiThread.
 */
package music;

import android.app.Activity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.HttpClients;
import jin._05_search._01_item.SearchItem;
import callback.DetailCallback;
import callback.SearchCallback;
import source.SearchSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class KuwoMusicSource extends SearchSource implements Serializable {

    public KuwoMusicSource() {
        name = "酷我音乐";
        defaultOpen = true;
    }

    @Override
    public void detail(Activity activity, String result, DetailCallback callback) {
        // All nine hrefs share the same id. Unlike the other sources, bitrate and format are
        // separate fields, as in ##<id>##320##mp3.
        try {
            JSONObject jsonObject = new JSONObject(result);

            JSONArray downList = new JSONArray();
            JSONArray downListInfo = new JSONArray();

            JSONObject _24_aac = new JSONObject();
            _24_aac.put("name", "24_aac");
            _24_aac.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##24##aac");
            downListInfo.put(_24_aac);

            JSONObject _48_aac = new JSONObject();
            _48_aac.put("name", "48_aac");
            _48_aac.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##48##aac");
            downListInfo.put(_48_aac);

            JSONObject _96_wma = new JSONObject();
            _96_wma.put("name", "96_wma");
            _96_wma.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##96##wma");
            downListInfo.put(_96_wma);

            JSONObject _128_wma = new JSONObject();
            _128_wma.put("name", "128_wma");
            _128_wma.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##128##wma");
            downListInfo.put(_128_wma);

            JSONObject _128_mp3 = new JSONObject();
            _128_mp3.put("name", "128_mp3");
            _128_mp3.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##128##mp3");
            downListInfo.put(_128_mp3);

            JSONObject _192_mp3 = new JSONObject();
            _192_mp3.put("name", "192_mp3");
            _192_mp3.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##192##mp3");
            downListInfo.put(_192_mp3);

            JSONObject _320_mp3 = new JSONObject();
            _320_mp3.put("name", "320_mp3");
            _320_mp3.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##320##mp3");
            downListInfo.put(_320_mp3);

            JSONObject _1000_ape = new JSONObject();
            _1000_ape.put("name", "1000_ape");
            _1000_ape.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##1000##ape");
            downListInfo.put(_1000_ape);

            JSONObject _2000_flac = new JSONObject();
            _2000_flac.put("name", "2000_flac");
            _2000_flac.put("href", "#AI禁小書#KW#%title%##" + jsonObject.getString("id") + "##2000##flac");
            downListInfo.put(_2000_flac);

            JSONObject jsonObjectList = new JSONObject();
            // All nine options sit in one group titled 列表.
            jsonObjectList.put("title", "列表");
            jsonObjectList.put("downListInfo", downListInfo);

            downList.put(jsonObjectList);

            // The text built by search, including any size lines, stays in the result.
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
                // Requests the first 50 results (pn=0, rn=50) as JSON, with the keyword
                // URL-encoded as UTF-8.
                String result = HttpClients.get("http://search.kuwo.cn/r.s?client=kt&all=" + URLEncoder.encode(keyword, "UTF-8") + "&pn=0&rn=50&uid=221260053&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1");

                JSONArray jsonArray = new JSONObject(result).getJSONArray("abslist");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    String title = jsonObject.getString("SONGNAME");
                    String artist = jsonObject.getString("ARTIST");
                    // Strips the MUSIC_ prefix, so MUSIC_123 becomes id 123, the form that detail
                    // puts into each href.
                    String id = jsonObject.getString("MUSICRID").replace("MUSIC_", "");

                    // Pull the file sizes of the 320/192 mp3 and 48 aac formats out of MINFO
                    Pattern pattern = Pattern.compile("level:p,bitrate:320,format:mp3,size:(.*?);level:h,bitrate:192,format:mp3,size:(.*?);level:s,bitrate:48,format:aac,size:(.*?)\"");
                    // Appending a quote gives the lazy third group an end marker even when the s
                    // level is the last entry in MINFO.
                    Matcher matcher = pattern.matcher(jsonObject.getString("MINFO") + "\"");

                    String text = "";
                    // With no match, text stays empty, and the song is still listed, just without
                    // sizes.
                    if (matcher.find()) {
                        // Lines are written lowest bitrate first, the reverse of the group order
                        // in the pattern.
                        text += "#48_aac_size#" + matcher.group(3) + "\n";
                        text += "#192_mp3_size#" + matcher.group(2) + "\n";
                        text += "#320_mp3_size#" + matcher.group(1);
                    }

                    JSONObject jsonObjectItem = new JSONObject();
                    jsonObjectItem.put("type", "music");
                    jsonObjectItem.put("title", title + " - " + artist);
                    jsonObjectItem.put("id", id);
                    jsonObjectItem.put("text", text);
                    list.add(new SearchItem(title + " - " + artist, jsonObjectItem.toString()));
                }

                // An empty list is reported as an error.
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
