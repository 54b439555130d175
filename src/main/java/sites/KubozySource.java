/*
 * Scrapes one video site for the app's search feature: search reads the first link in each
 * span.xing_vb4 on a results page into a SearchItem, and detail builds a JSON string from one
 * item's page with its title, description and one group of name and href pairs per playlist. Both
 * methods run their blocking Jsoup request on a new thread and report once through the Activity's
 * UI thread, with any exception turned into onError. Neither starts while a VPN is connected.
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

public class KubozySource extends SearchSource implements Serializable {

    public KubozySource() {
        // Sets the inherited name and defaultOpen fields, starting this source with defaultOpen
        // false.
        name = "视频11";
        defaultOpen = false;
    }


    @Override
    public void detail(Activity activity, String url, DetailCallback callback) {
        // A connected VPN makes this return immediately, so neither onDetail nor onError is
        // called.
        if (AppContext.isVpnConnected()){
            return;
        }
        new Thread(() -> {
            try {
                Element doc = Jsoup.connect(url).get();
                String title = doc.select("div.vodInfo h2").get(0).text();
                // The description is the second div.vodplayinfo block, so at least two must exist
                // or get(1) throws.
                String text = doc.select("div.vodplayinfo").get(1).text();
                // Headings and lists are gathered across all div.vodplayinfo blocks and paired by
                // index; a list with no heading at its index makes titles.get(i) throw.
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
        List<SearchItem> searchItemList = new ArrayList<>();
        new Thread(() -> {
            try {
                // The UTF-8 encoded query goes into the path, with the page fixed at pg-1.
                Element document = Jsoup.connect("http://www.kubozy.net/index.php?m=vod-search-pg-1-wd-" + URLEncoder.encode(string, "UTF-8") + ".html").get();
                ArrayList<Element> elements = document.select("span.xing_vb4");
                for (Element element : elements) {
                    // Only the first link in each span is used; a span with no link throws and the
                    // search reports onError.
                    String title = element.select("a").get(0).text();
                    String href = element.select("a").get(0).attr("href");
                    SearchItem searchItem = new SearchItem(title, href);
                    searchItemList.add(searchItem);
                }
                // Callbacks run on the UI thread, and an empty list is reported through onError.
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
