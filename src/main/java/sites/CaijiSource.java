/*
 * Scrapes a video site's HTML search and detail pages with Jsoup. search returns SearchItems whose
 * value is the link to a detail page. detail later fetches that page and builds a JSON record of
 * its .m3u8 episodes under one group. Both run their work on a background thread and report on the
 * UI thread. Both do nothing at all, not even a callback, while AppContext reports a VPN
 * connection.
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

import app.util.AppContext;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import jin._05_search._01_item.SearchItem;

public class CaijiSource extends SearchSource implements Serializable {

    public CaijiSource() {
        name = "视频04";

        defaultOpen = false;
    }

    @Override
    public void detail(Activity activity, String url, DetailCallback detailCallback) {
        // When a VPN is connected this returns without calling either callback.
        if (!AppContext.isVpnConnected()) {
            new Thread(() -> {
                try {
                    Element doc = Jsoup.connect(url).get();
                    // The first list item of the detail block holds the title, with its label text
                    // stripped off.
                    String name = doc.select("div.videoDetail li").get(0).text().replace("影片名称:", "");
                    String content = doc.select("div.contentNR").get(0).text();
                    JSONArray downList = new JSONArray();
                    List<Element> itemList = doc.select("div.contentURL input");
                    JSONArray downListInfo = new JSONArray();
                    for (int i = 0; i < itemList.size(); i++) {
                        String item = itemList.get(i).val();
                        // Only inputs whose value ends in .m3u8 become episodes; all other values
                        // are skipped.
                        if (item.endsWith(".m3u8")) {
                            // Values read name$link. Replacing "$" with "%%%" lets split treat the
                            // separator literally, so "EP1$path/a.m3u8" gives "EP1" and
                            // "path/a.m3u8".
                            String[] mapSet = item.replace("$", "%%%").split("%%%");
                            String eiName = mapSet[0];
                            String link = mapSet[1];
                            JSONObject item1 = new JSONObject();
                            item1.put("name", eiName);
                            item1.put("href", link);
                            downListInfo.put(item1);
                        }
                    }
                    // All kept episodes go into one group titled "列表".
                    JSONObject subItem = new JSONObject();
                    subItem.put("title", "列表");
                    subItem.put("downListInfo", downListInfo);
                    downList.put(subItem);


                    JSONObject save = new JSONObject();
                    save.put("type", "video");
                    save.put("title", name);
                    save.put("text", content);
                    save.put("downList", downList);
                    activity.runOnUiThread(() -> detailCallback.onDetail(save.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(detailCallback::onError);
                }
            }).start();
        }
    }

    @Override
    public void search(Activity activity, String key, SearchCallback searchCallback) {
        // Nothing runs and no callback fires while a VPN is connected.
        if (!AppContext.isVpnConnected()) {
            List<SearchItem> items = new ArrayList<>();
            new Thread(() -> {
                try {
                    // The key is URL-encoded as UTF-8 for the wd query parameter.
                    String url = "http://www.caijizy.com/index.php?m=vod-search&wd=" + URLEncoder.encode(key, "UTF-8");
                    Element doc = Jsoup.connect(url).get();
                    // In each result row, the first anchor gives the title and the link that
                    // detail will later load.
                    List<Element> itemList = doc.select("tr.DianDian");
                    for (int i = 0; i < itemList.size(); i++) {
                        String name = itemList.get(i).select("a").get(0).text();
                        String link = itemList.get(i).select("a").get(0).attr("href");
                        items.add(new SearchItem(name, link));
                    }

                    // An empty result list is reported through onError.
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
}
