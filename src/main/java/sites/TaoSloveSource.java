/*
 * Queries a video site's JSON API and builds each hit's full playback record during search, so
 * detail only passes that stored JSON back. search runs on a background thread and posts either
 * the results or an error to the UI thread.
 */
package sites;

import android.app.Activity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import callback.DetailCallback;
import callback.SearchCallback;

import source.SearchSource;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.HttpClients;
import app.util.StringUtils;

import jin._05_search._01_item.SearchItem;

public class TaoSloveSource extends SearchSource implements Serializable {

    public TaoSloveSource() {
        name = "视频01";

        defaultOpen = true;
    }

    @Override
    public void detail(Activity activity, String detailUrl, DetailCallback detailCallback) {
        // The value is already the JSON record built in search; it is handed back on the caller's
        // thread.
        detailCallback.onDetail(detailUrl);
    }

    @Override
    public void search(Activity activity, String key, SearchCallback searchCallback) {
        List<SearchItem> items = new ArrayList<>();
        new Thread(() -> {
            try {
                // The key is URL-encoded as UTF-8, and ac=detail asks the API for full entries in
                // a single call.
                String url = "http://vip.taoslove.cn/api.php/provide/vod/?ac=detail&wd=" + URLEncoder.encode(key, "UTF-8");
                String item = HttpClients.get(url);

                // Unicode escapes in the body are decoded before parsing. A missing "list" key
                // throws, which leads to onError.
                JSONArray result = new JSONObject(StringUtils.unescapeUnicode(item)).getJSONArray("list");
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jObj = result.getJSONObject(i);
                    String name = jObj.getString("vod_name");
                    String content = jObj.getString("vod_content");
                    JSONArray downList = new JSONArray();
                    // vod_play_from and vod_play_url are parallel lists split on the literal
                    // "$$$". For from "a$$$b" and url "E1$u1#E2$u2$$$E1$u3", source a gets
                    // episodes E1 and E2, and source b gets E1.
                    String[] sources = jObj.getString("vod_play_from").split("[$][$][$]");
                    String[] urls = jObj.getString("vod_play_url").split("[$][$][$]");
                    for (int k = 0; k < sources.length; k++) {
                        JSONArray downListInfo = new JSONArray();
                        String[] itemUrls = urls[k].split("#");

                        for (String itemUrl : itemUrls) {
                            // Each episode reads name$link. The "$" is bracketed because it is a
                            // regex metacharacter.
                            String[] epiInfo = itemUrl.split("[$]");
                            JSONObject item1 = new JSONObject();
                            item1.put("name", epiInfo[0]);
                            item1.put("href", epiInfo[1]);
                            downListInfo.put(item1);
                        }
                        JSONObject subItem = new JSONObject();
                        subItem.put("title", sources[k]);
                        subItem.put("downListInfo", downListInfo);
                        downList.put(subItem);
                    }
                    JSONObject save = new JSONObject();
                    save.put("type", "video");
                    save.put("title", name);
                    save.put("text", content);
                    save.put("downList", downList);
                    // The SearchItem carries the whole record as its value.
                    items.add(new SearchItem(name, save.toString()));
                }
                // An empty list is reported through onError.
                activity.runOnUiThread(() -> {
                    if (items.size() > 0) {
                        searchCallback.onResult(items);
                    } else {
                        searchCallback.onError();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(searchCallback::onError);
            }
        }).start();
    }
}
