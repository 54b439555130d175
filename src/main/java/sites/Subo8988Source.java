/*
 * Scrapes one video site for searching and for an item's detail view. search takes the first link
 * in each span.xing_vb4 of a results page as a SearchItem; detail turns one item's page into a
 * JSON string with type "video", title, description and a downList of playlist groups. Each call
 * returns at once if AppContext reports a VPN. Otherwise it runs its blocking fetch on a new
 * thread and hands exactly one callback to the Activity's UI thread, with onError on any
 * exception.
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

public class Subo8988Source extends SearchSource implements Serializable {

    public Subo8988Source() {
        // Fills the inherited name and defaultOpen fields; the source begins with defaultOpen
        // false.
        name = "视频09";
        defaultOpen = false;
    }


    @Override
    public void detail(Activity activity, String url, DetailCallback callback) {
        if (AppContext.isVpnConnected()){
            return;
        }
        new Thread(() -> {
            try {
                Element doc = Jsoup.connect(url).get();
                // Title is the first h2 in div.vodInfo; a page without one throws and onError
                // follows.
                String title = doc.select("div.vodInfo h2").get(0).text();
                // Description is the second div.vodplayinfo block; fewer than two throws.
                String text = doc.select("div.vodplayinfo").get(1).text();
                ArrayList<Element> titles = doc.select("div.vodplayinfo h3");
                ArrayList<Element> contents = doc.select("div.vodplayinfo ul");
                JSONArray downList = new JSONArray();
                // Each ul is paired with the h3 at the same index. Missing headings throw, and the
                // detail reports onError.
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
                // The JSON is serialized on the worker thread, and only the string is passed to
                // onDetail on the UI thread.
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
        List<SearchItem> searchItemList = new ArrayList<>();
        new Thread(() -> {
            try {
                // The query is UTF-8 URL-encoded into the path, and the page segment is fixed at
                // pg-1.
                Element document = Jsoup.connect("http://www.subo8988.com/index.php?m=vod-search-pg-1-wd-" + URLEncoder.encode(string, "UTF-8") + ".html").get();
                ArrayList<Element> elements = document.select("span.xing_vb4");
                for (Element element : elements) {
                    String title = element.select("a").get(0).text();
                    String href = element.select("a").get(0).attr("href");
                    SearchItem searchItem = new SearchItem(title, href);
                    searchItemList.add(searchItem);
                }
                // An empty result is delivered as onError, not as onResult with no items.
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
