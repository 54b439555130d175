/*
 * Scrapes a second video website with the same pattern: tab listings, keyword search, and a detail
 * page turned into the same JSON shape. Each public method returns silently when
 * AppContext.isVpnConnected() is true. Otherwise it fetches on a new thread and posts the outcome
 * to the UI thread. main maps a tab label to an index and then to a URL template, reads images
 * from data-original, and posts through the tracked top activity. detail pairs headings with only
 * the odd-indexed lists.
 */
package app.source.sites;

import android.app.Activity;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jin._05_search._01_item.SearchItem;
import callback.DetailCallback;
import callback.SearchCallback;
import jin._06_video._01_item.VideoItem;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ActivityTracker;
import app.util.AppContext;
import app.source.base.VideoSource;
import app.source.callback.ResultCallback;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class YzysSource extends VideoSource implements Serializable {

    public YzysSource() {
        super();
        name = "椰子影视";
        defaultOpen = false;
    }

    @Override
    public List<String> tabName() {
        // These labels must match the label-to-index switch in main.
        return Arrays.asList("电影", "追剧", "动漫", "综艺");
    }

    @Override
    public void main(String tab, int page, ResultCallback callback) {
        if (AppContext.isVpnConnected()) return;
        // The mapping has two steps: label to index, then index to URL. The site id does not
        // follow the index, so 动漫 gives index 2 and then id/4. An unknown label keeps -1, which
        // falls to the empty URL; the fetch then fails and the call ends in onError.
        int tabIndex = -1;
        switch (tab) {
            case "电影": tabIndex = 0; break;
            case "追剧": tabIndex = 1; break;
            case "动漫": tabIndex = 2; break;
            case "综艺": tabIndex = 3; break;
        }
        String url;
        switch (tabIndex) {
            case 0: url = "http://yzys.top/index.php/vod/show/id/1/page/#pageNumber#.html"; break;
            case 1: url = "http://yzys.top/index.php/vod/show/id/2/page/#pageNumber#.html"; break;
            case 2: url = "http://yzys.top/index.php/vod/show/id/4/page/#pageNumber#.html"; break;
            case 3: url = "http://yzys.top/index.php/vod/show/id/3/page/#pageNumber#.html"; break;
            default: url = "";
        }
        List<VideoItem> items = new ArrayList<>();
        String finalUrl = url;
        new Thread(() -> {
            try {
                // For example, 电影 with page 3 fetches .../vod/show/id/1/page/3.html.
                Element doc = Jsoup.connect(finalUrl.replace("#pageNumber#", page + "")).get();
                // Only the first list block is read. If it is absent, get(0) throws and the
                // listing ends in onError.
                for (Element a : doc.select("ul.fed-list-info.fed-part-rows").get(0).select("li")) {
                    // The second anchor's text is the title. The first anchor supplies both the
                    // image (data-original) and the link, so an item with fewer than two anchors
                    // throws and ends the whole listing in onError.
                    items.add(new VideoItem(a.select("a").get(1).text(), a.select("a").get(0).attr("data-original"), a.select("a").get(0).attr("href")));
                }
                ActivityTracker.getTopActivity().runOnUiThread(() -> {
                    if (items.size() > 0) {
                        callback.onSuccess(items);
                    } else {
                        // An empty but parsed page gets the fixed message, and exceptions get
                        // their own text.
                        callback.onError("可能出现了以下几种情况:\n1.视频源已失效\n2.网络出现波动，再刷新一次就行");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                ActivityTracker.getTopActivity().runOnUiThread(() -> callback.onError(e.toString()));
            }
        }).start();
    }

    @Override
    public void search(Activity activity, String key, SearchCallback callback) {
        if (AppContext.isVpnConnected()) return;
        List<SearchItem> items = new ArrayList<>();
        new Thread(() -> {
            try {
                // The key goes into a query string, where URLEncoder's form encoding, with + for a
                // space, is decoded as a space.
                Element doc = Jsoup.connect("http://yzys.top/index.php/vod/search.html?wd=" + URLEncoder.encode(key, "UTF-8")).get();
                // Only the first results block is read. If it is missing, the call ends in onError,
                // just as it does when there are no matches.
                for (Element a : doc.select("div.fed-part-layout.fed-back-whits").get(0).select("dl")) {
                    // Each result's title and link come from the first anchor inside its h1.
                    items.add(new SearchItem(a.select("h1 a").get(0).text(), a.select("h1 a").get(0).attr("href")));
                }
                activity.runOnUiThread(() -> {
                    if (items.size() > 0) {
                        callback.onResult(items);
                    } else {
                        callback.onError();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(callback::onError);
            }
        }).start();
    }

    @Override
    public void detail(Activity activity, String path, DetailCallback callback) {
        if (AppContext.isVpnConnected()) return;
        new Thread(() -> {
            try {
                Element doc = Jsoup.connect(path).get();
                // The title is read without get(0): text() on an empty selection returns an empty
                // string, so a missing title does not fail. The missing description on the next
                // line does throw.
                String title = doc.select("h1.fed-part-eone.fed-font-xvi a").text();
                String text = doc.select("p.fed-padding.fed-part-both.fed-text-muted").get(0).text();
                ArrayList<Element> downListName = doc.select("div.fed-tabs-boxs ul.fed-part-rows li a");
                ArrayList<Element> downList = doc.select("div.fed-drop-boxs.fed-drop-btms.fed-matp-v ul");
                JSONArray downListJson = new JSONArray();
                // Only every second list (odd index) holds the episode links
                for (int i = 0; i < downList.size() / 2; i++) {
                    String name = downListName.get(i).text();
                    // Heading i pairs with list 2i+1. With six lists, headings 0, 1 and 2 go with
                    // lists 1, 3 and 5. With five lists the loop runs twice and list 4 is skipped.
                    // Too few headings throws, ending in onError.
                    ArrayList<Element> cols = downList.get(i * 2 + 1).select("li a");
                    JSONArray colJsonArray = new JSONArray();
                    for (int j = 0; j < cols.size(); j++) {
                        JSONObject colJsonObject = new JSONObject();
                        colJsonObject.put("name", cols.get(j).text());
                        colJsonObject.put("href", cols.get(j).attr("href"));
                        colJsonArray.put(colJsonObject);
                    }
                    JSONObject downListJsonObject = new JSONObject();
                    downListJsonObject.put("title", name);
                    downListJsonObject.put("downListInfo", colJsonArray);
                    downListJson.put(downListJsonObject);
                }
                // The result has the shape {type: "video", title, text, downList: [{title,
                // downListInfo: [{name, href}]}]}, passed as a string.
                JSONObject result = new JSONObject();
                result.put("type", "video");
                result.put("title", title);
                result.put("text", text);
                result.put("downList", downListJson);
                activity.runOnUiThread(() -> callback.onDetail(result.toString()));
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(callback::onError);
            }
        }).start();
    }
}
