/*
 * Scrapes a video site's search and detail pages with Jsoup. A search hit's value is its detail
 * page link. detail loads that page and builds a JSON record with one episode group per play
 * source. Both methods work on a background thread and post to the UI thread. While AppContext
 * reports a VPN connection they return at once and never call back.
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

public class ZyxSource extends SearchSource implements Serializable {

    public ZyxSource() {
        name = "视频03";

        defaultOpen = false;
    }

    @Override
    public void detail(Activity activity, String detailUrl, DetailCallback detailCallback) {
        // Returns without any callback while a VPN is connected.
        if (!AppContext.isVpnConnected()) {
            new Thread(() -> {
                try {
                    Element doc = Jsoup.connect(detailUrl).get();
                    String name = doc.select("div.vodInfo h2").get(0).text();
                    // The description comes from the second vodplayinfo block. With fewer than two
                    // blocks the get throws, and the call reports onError.
                    String content = doc.select("div.vodplayinfo").get(1).text();
                    // The k-th h3 heading gives the source name for the k-th ul list.
                    List<Element> ulNames = doc.select("div.vodplayinfo h3");
                    List<Element> ulList = doc.select("div.vodplayinfo ul");
                    JSONArray downList = new JSONArray();
                    for (int k = 0; k < ulList.size(); k++) {
                        String sourceName = ulNames.get(k).text();
                        List<Element> itemList = ulList.get(k).select("li");
                        JSONArray downListInfo = new JSONArray();
                        for (int i = 0; i < itemList.size(); i++) {
                            // Entries read name$link. "$" becomes "%%%" so split needs no regex
                            // escaping, and "EP2$path/2.m3u8" gives "EP2" and "path/2.m3u8". An
                            // entry lacking "$" throws on mapSet[1].
                            String epiInfo = itemList.get(i).text().replace("$", "%%%");
                            String[] mapSet = epiInfo.split("%%%");
                            String eiName = mapSet[0];
                            String link = mapSet[1];
                            JSONObject item = new JSONObject();
                            item.put("name", eiName);
                            item.put("href", link);
                            downListInfo.put(item);
                        }
                        JSONObject subItem = new JSONObject();
                        subItem.put("title", sourceName);
                        subItem.put("downListInfo", downListInfo);
                        downList.put(subItem);
                    }
                    // Builds the record as type, title, text and the grouped downList, matching
                    // the other sources here.
                    JSONObject save = new JSONObject();
                    save.put("type", "video");
                    save.put("title", name);
                    save.put("text", content);
                    save.put("downList", downList);
                    // The serialized record is delivered on the UI thread.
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
        if (!AppContext.isVpnConnected()) {
            List<SearchItem> items = new ArrayList<>();
            new Thread(() -> {
                try {
                    // The key is URL-encoded as UTF-8 into the wd parameter.
                    String url = "http://www.1977zy.com/index.php?m=vod-search&wd=" + URLEncoder.encode(key, "UTF-8");
                    Element doc = Jsoup.connect(url).get();
                    // For each span.xing_vb4 result, the first anchor gives the title and the link
                    // later passed to detail.
                    List<Element> itemList = doc.select("span.xing_vb4");
                    for (int i = 0; i < itemList.size(); i++) {
                        String name = itemList.get(i).select("a").get(0).text();
                        String link = itemList.get(i).select("a").get(0).attr("href");
                        items.add(new SearchItem(name, link));
                    }

                    // An empty list is reported through onError instead of onResult.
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
