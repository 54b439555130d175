/*
 * Scrapes one video site for the app's search feature. search collects the first link from each
 * span.xing_vb4 on the results page as a SearchItem; detail fetches one item's page and serializes
 * title, description and a downList of playlist groups into a JSON string. Work runs on a new
 * thread per call, the single result callback is posted to the Activity's UI thread, and any
 * exception becomes onError. Nothing runs or calls back while AppContext reports a VPN.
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

public class ZiyuanpianSource extends SearchSource implements Serializable {

    public ZiyuanpianSource() {
        // Sets the inherited name and defaultOpen fields; this source starts with defaultOpen
        // false.
        name = "视频12";
        defaultOpen = false;
    }


    @Override
    public void detail(Activity activity, String url, DetailCallback callback) {
        // This early return skips the callback entirely, so callers see no onDetail and no
        // onError.
        if (AppContext.isVpnConnected()){
            return;
        }
        new Thread(() -> {
            try {
                Element doc = Jsoup.connect(url).get();
                String title = doc.select("div.vodInfo h2").get(0).text();
                // Description is the second div.vodplayinfo block; a page with fewer throws at
                // get(1).
                String text = doc.select("div.vodplayinfo").get(1).text();
                ArrayList<Element> titles = doc.select("div.vodplayinfo h3");
                ArrayList<Element> contents = doc.select("div.vodplayinfo ul");
                JSONArray downList = new JSONArray();
                // Each list is paired with the heading at the same index, so missing headings
                // throw and the detail reports onError.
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
                // The JSON has the keys type (always "video"), title, text and downList.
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
                // The UTF-8 encoded query is passed as the wd parameter, e.g. "a b" becomes "a+b".
                Element document = Jsoup.connect("http://www.ziyuanpian.net/index.php?m=vod-search&wd=" + URLEncoder.encode(string, "UTF-8")).get();
                // Each span.xing_vb4 is one result; the href is taken as written, relative or
                // absolute.
                ArrayList<Element> elements = document.select("span.xing_vb4");
                for (Element element : elements) {
                    // An entry without a link throws, and the whole search reports onError.
                    String title = element.select("a").get(0).text();
                    String href = element.select("a").get(0).attr("href");
                    SearchItem searchItem = new SearchItem(title, href);
                    searchItemList.add(searchItem);
                }
                // An empty result goes to onError rather than to onResult with an empty list.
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
