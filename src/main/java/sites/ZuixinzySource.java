/*
 * Scrapes one video site for search and detail. search turns the first link in each span.xing_vb4
 * on a results page into a SearchItem, and detail converts one item's page into a JSON string with
 * title, description and one group of name and href pairs per playlist. Each call starts a new
 * thread for the blocking Jsoup fetch and hands exactly one callback to the Activity's UI thread,
 * with onError for any exception. Nothing happens while a VPN is reported.
 */
package sites;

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

import app.util.AppContext;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class ZuixinzySource extends SearchSource implements Serializable {

    public ZuixinzySource() {
        // Sets the inherited name and defaultOpen fields, with defaultOpen false.
        name = "视频07";
        defaultOpen = false;
    }


    @Override
    public void detail(Activity activity, String url, DetailCallback callback) {
        // While a VPN is connected this returns without starting work, so the caller gets neither
        // onDetail nor onError.
        if (AppContext.isVpnConnected()){
            return;
        }
        new Thread(() -> {
            try {
                Element doc = Jsoup.connect(url).get();
                // The first h2 in div.vodInfo gives the title, and the second div.vodplayinfo
                // block gives the description; missing either throws.
                String title = doc.select("div.vodInfo h2").get(0).text();
                String text = doc.select("div.vodplayinfo").get(1).text();
                // Headings and lists from all div.vodplayinfo blocks are paired by index; more
                // lists than headings throws at titles.get(i).
                ArrayList<Element> titles = doc.select("div.vodplayinfo h3");
                ArrayList<Element> contents = doc.select("div.vodplayinfo ul");
                JSONArray downList = new JSONArray();
                for (int i = 0; i < contents.size(); i++) {
                    String titleText = titles.get(i).text();
                    ArrayList<Element> elements = contents.get(i).select("li");
                    JSONArray downListInfo = new JSONArray();
                    for (int j = 0; j < elements.size(); j++) {
                        String elementText = elements.get(j).text();
                        String[] elementKeyValue = elementText.replace("$", "%%%").split("%%%");
                        String name = elementKeyValue[0];
                        String href = elementKeyValue[1];
                        JSONObject downItem = new JSONObject();
                        downItem.put("name",name);
                        downItem.put("href",href);
                        downListInfo.put(downItem);
                    }
                    JSONObject downInfo = new JSONObject();
                    downInfo.put("title", titleText);
                    downInfo.put("downListInfo", downListInfo);
                    downList.put(downInfo);
                }
                JSONObject result = new JSONObject();
                result.put("type", "video");
                result.put("title", title);
                result.put("text", text);
                result.put("downList", downList);
                activity.runOnUiThread(() -> callback.onDetail(result.toString()));
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> callback.onError());
            }
        }).start();
    }


    @Override
    public void search(Activity activity, String string, SearchCallback callback) {
        if (AppContext.isVpnConnected()){
            return;
        }
        // Filled only by the worker thread and read by the UI-thread lambda queued after the loop.
        List<SearchItem> searchItemList = new ArrayList<>();
        new Thread(() -> {
            try {
                // The query is UTF-8 URL-encoded into the path with the page fixed at pg-1.
                Element document = Jsoup.connect("http://www.zuixinzy.com/index.php?m=vod-search-pg-1-wd-" + URLEncoder.encode(string, "UTF-8") + ".html").get();
                ArrayList<Element> elements = document.select("span.xing_vb4");
                for (Element element : elements) {
                    // A span without a link throws, failing the whole search.
                    String title = element.select("a").get(0).text();
                    String href = element.select("a").get(0).attr("href");
                    SearchItem searchItem = new SearchItem(title, href);
                    searchItemList.add(searchItem);
                }
                // Zero matches is reported as onError rather than as an empty success.
                activity.runOnUiThread(() -> {
                    if (searchItemList.size() > 0){
                        callback.onResult(searchItemList);
                    }else {
                        callback.onError();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> callback.onError());
            }
        }).start();
    }
}
