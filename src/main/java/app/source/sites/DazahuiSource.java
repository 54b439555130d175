/*
 * Scrapes one video website with Jsoup to give tab listings, keyword search, and a detail page
 * turned into a JSON string. Each public method returns at once, without calling its callback,
 * when AppContext.isVpnConnected() is true. Otherwise it fetches and parses on a new thread and
 * posts the outcome to the UI thread. main posts through the activity from
 * ActivityTracker.getTopActivity(), while search and detail post through the activity passed in.
 * Titles in listings and search results come from attrOrText.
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

public class DazahuiSource extends VideoSource implements Serializable {
    public DazahuiSource() {
        super();
        // Sets the name and defaultOpen fields inherited from the base source.
        name = "巴士动漫电影网";
        defaultOpen = true;
    }

    @Override
    public List<String> tabName() {
        // These labels must match the cases in main exactly. A label that matches no case leaves
        // the URL empty, the fetch fails, and the call ends in onError.
        return Arrays.asList("电影", "追剧", "动漫", "综艺", "新片", "恐怖", "短片");
    }

    @Override
    public void main(String tab, int page, ResultCallback callback) {
        // The callback is never called on this path, so the caller gets no response at all.
        if (AppContext.isVpnConnected()) return;
        String url = "";
        // Each tab picks a URL template whose #pageNumber# is filled in at fetch time. For
        // example, tab 电影 with page 2 fetches .../type/1/2.html. The 新片 URL has no placeholder, so
        // every page number returns the same page.
        switch (tab) {
            case "电影": url = "http://www.dazahui123.com/type/1/#pageNumber#.html"; break;
            case "追剧": url = "http://www.dazahui123.com/type/2/#pageNumber#.html"; break;
            case "短片": url = "http://www.dazahui123.com/type/3/#pageNumber#.html"; break;
            case "综艺": url = "http://www.dazahui123.com/type/4/#pageNumber#.html"; break;
            case "动漫": url = "http://www.dazahui123.com/type/7/#pageNumber#.html"; break;
            case "恐怖": url = "http://www.dazahui123.com/type/9/#pageNumber#.html"; break;
            case "新片": url = "http://www.dazahui123.com/new.html"; break;
        }
        // The list is filled on the worker thread and read on the UI thread only after the loop
        // has finished.
        List<VideoItem> items = new ArrayList<>();
        // The lambda needs an effectively final copy, because url is reassigned in the switch.
        String finalUrl = url;
        new Thread(() -> {
            try {
                Element doc = Jsoup.connect(finalUrl.replace("#pageNumber#", page + "")).get();
                // The new-releases page uses different markup: items sit under #resize_list li,
                // and the image URL is in data-src instead of src.
                if (finalUrl.equals("http://www.dazahui123.com/new.html")) {
                    for (Element a : doc.select("#resize_list li")) {
                        // If an item has no anchor or image, get(0) throws, and the whole listing
                        // ends in onError instead of skipping that item.
                        items.add(new VideoItem(attrOrText(a.select("a").get(0), "title"), a.select("img").get(0).attr("data-src"), a.select("a").get(0).attr("href")));
                    }
                } else {
                    for (Element a : doc.select("div.movie-item")) {
                        items.add(new VideoItem(attrOrText(a.select("a").get(0), "title"), a.select("img").get(0).attr("src"), a.select("a").get(0).attr("href")));
                    }
                }
                // onSuccess is called only with a non-empty list. A page that parsed but matched
                // no items gets the fixed two-reason message instead.
                ActivityTracker.getTopActivity().runOnUiThread(() -> {
                    if (items.size() > 0) {
                        callback.onSuccess(items);
                    } else {
                        callback.onError("可能出现了以下几种情况:\n1.视频源已失效\n2.网络出现波动，再刷新一次就行");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // The exception's toString is the error text, so the caller sees the exception
                // class and message.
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
                // The key is a path segment here, where a space is %20 and not +.
                Element doc = Jsoup.connect("http://www.dazahui123.com/s/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20") + "/1.html").get();
                for (Element a : doc.select("div.movie-item")) {
                    items.add(new SearchItem(attrOrText(a.select("a").get(0), "title"), a.select("a").get(0).attr("href")));
                }
                activity.runOnUiThread(() -> {
                    // No matches and a failed fetch both end in onError, so the caller cannot tell
                    // them apart.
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
                // A missing title or summary element makes get(0) throw, so the detail ends in
                // onError.
                String title = doc.select("h1.movie-title").get(0).text();
                String text = doc.select("p.summary").get(0).text();
                ArrayList<Element> downListName = doc.select("div.panel-heading strong");
                ArrayList<Element> downList = doc.select("ul.dslist-group");
                JSONArray downListJson = new JSONArray();
                // Headings and lists are paired by index. A list with no heading at the same index
                // throws, and the call ends in onError.
                for (int i = 0; i < downList.size(); i++) {
                    String name = downListName.get(i).text();
                    // Each link in a list becomes one {name, href} entry, taken from the link's
                    // text and its href attribute.
                    ArrayList<Element> cols = downList.get(i).select("li a");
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
                // downListInfo: [{name, href}]}]} and is handed over as a string.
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

    /**
     * Returns the attribute if it is non-empty, otherwise the element's text. Jsoup gives an empty
     * string for a missing attribute. For example, <a title="X">Y</a> yields X, while <a>Y</a>
     * yields Y.
     */
    private static String attrOrText(Element element, String name) {
        String value = element.attr(name);
        return value.isEmpty() ? element.text() : value;
    }
}
