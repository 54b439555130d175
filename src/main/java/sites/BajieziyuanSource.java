/*
 * Scrapes one video site for the app's search feature: search fetches the results page for a query
 * and turns each matching table row into a SearchItem of title and link, and detail fetches one
 * item's page and serializes its name, description and .m3u8 entries into a JSON string. Both
 * methods return at once while AppContext reports a VPN connection. Otherwise each starts its own
 * thread for the blocking Jsoup request and posts exactly one callback back through the Activity's
 * UI thread. Parsing failures anywhere end in onError.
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

public class BajieziyuanSource extends SearchSource implements Serializable {

    /**
     * Sets the name and defaultOpen fields inherited from SearchSource; this source starts with
     * defaultOpen false.
     */
    public BajieziyuanSource() {
        name = "视频06";
        defaultOpen = false;
    }


    @Override
    public void detail(Activity activity, String url, DetailCallback callback) {
        // Returning here means no thread starts and the callback is never called, so the caller
        // gets no answer at all while a VPN is up.
        if (AppContext.isVpnConnected()){
            return;
        }
        // Jsoup's get blocks on the network, and Android rejects network calls on the main thread,
        // so the fetch runs on a fresh thread per call.
        new Thread(() -> {
            try {
                Element doc = Jsoup.connect(url).get();
                // The first li holds a labelled name such as "影片名称:Foo", and removing the label
                // leaves "Foo"; with no li, get(0) throws and onError follows.
                String title = doc.select("div.videoDetail li").get(0).text().replace("影片名称:", "");
                String text = doc.select("div.contentNR").get(0).text();
                JSONArray downList = new JSONArray();
                // Entries come from the value attribute of input fields, not from visible text;
                // values not ending in ".m3u8" are skipped without error.
                ArrayList<Element> elements = doc.select("div.contentURL input");
                JSONArray downListInfo = new JSONArray();
                for (int i = 0; i < elements.size(); i++) {
                    String elementText = elements.get(i).val();
                    if (elementText.endsWith(".m3u8")){
                        // String.split takes a regex in which "$" is an end anchor, so "$" is
                        // first swapped for a literal marker. "A$B.m3u8" gives name "A" and href
                        // "B.m3u8". A value with no "$" throws, and the whole detail reports
                        // onError.
                        String[] elementKeyValue = elementText.replace("$", "%%%").split("%%%");
                        String name = elementKeyValue[0];
                        String href = elementKeyValue[1];
                        JSONObject downItem = new JSONObject();
                        downItem.put("name",name);
                        downItem.put("href",href);
                        downListInfo.put(downItem);
                    }
                }
                // Every kept entry lands in one group with a fixed title, so downList has exactly
                // one element, whose list may be empty.
                JSONObject downInfo = new JSONObject();
                downInfo.put("title", "列表");
                downInfo.put("downListInfo", downListInfo);
                downList.put(downInfo);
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
        // The list is filled only by the worker thread and read in the UI-thread lambda posted
        // after the loop ends.
        List<SearchItem> searchItemList = new ArrayList<>();
        new Thread(() -> {
            try {
                Element document = Jsoup.connect("http://zy.bajieziyuan.com/index.php?m=vod-search&wd=" + URLEncoder.encode(string, "UTF-8")).get();
                ArrayList<Element> elements = document.select("tr.DianDian");
                for (Element element : elements) {
                    // A row without a link throws, and the whole search reports onError.
                    String title = element.select("a").get(0).text();
                    String href = element.select("a").get(0).attr("href");
                    SearchItem searchItem = new SearchItem(title, href);
                    searchItemList.add(searchItem);
                }
                // An empty result list is reported as onError, never as an empty success.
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
