/*
 * Scrapes a video listing site with Jsoup. search() fetches the results page for a URL-encoded
 * keyword and builds a SearchItem from the first link of each span.xing_vb4. detail() fetches one
 * result page and serialises its title, description and link groups as JSON for onDetail. Both
 * methods check AppContext for a VPN first, then fetch on a new thread and post their callback
 * with runOnUiThread.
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

public class HakuVideoSource extends SearchSource implements Serializable {
    
    @Override
    public void detail(Activity activity, String url, DetailCallback callback) {
        // No callback is posted when a VPN is reported; the request just ends.
        if(AppContext.isVpnConnected()){ return; }
        new Thread(()->{
            try {
                Element html = Jsoup.connect(url).get();
                String title = html.select("div.vodInfo h2").get(0).text();
                // This site keeps the description in the first vodplayinfo block. A page with none
                // throws and ends in onError.
                String text = html.select("div.vodplayinfo").get(0).text();
                // Headings and ul lists are selected separately across all vodplayinfo blocks and
                // matched by position, so their counts must line up.
                ArrayList<Element> downListGroupTitle = html.select("div.vodplayinfo h3");
                ArrayList<Element> downListGroup = html.select("div.vodplayinfo ul");
                JSONArray downList = new JSONArray();
                for(int i = 0; i < downListGroup.size(); i++) {
                    String groupTitle = downListGroupTitle.get(i).text();
                    ArrayList<Element> downListInfo = downListGroup.get(i).select("li");
                    JSONArray array = new JSONArray();
                    for(int j = 0; j < downListInfo.size(); j++){
                        // each entry has the form "name$href"
                        String a = downListInfo.get(j).text();
                        // A regex split on $ would not split, as $ means end of input; with the
                        // marker, "ep3$path/3.m3u8" yields "ep3" and "path/3.m3u8".
                        a = a.replace("$", "%%%");
                        String arr[] = a.split("%%%");
                        String name = arr[0];
                        // A line lacking $ leaves arr with one element and throws here, sending
                        // onError instead of a partial list.
                        String href = arr[1];
                        JSONObject obj = new JSONObject();
                        obj.put("name", name);
                        obj.put("href", href);
                        array.put(obj);
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("title", groupTitle);
                    obj.put("downListInfo", array);
                    downList.put(obj);
                }
                JSONObject obj = new JSONObject();
                obj.put("type", "video");
                obj.put("title", title);
                obj.put("text", text);
                obj.put("downList", downList);
                // The JSON is turned into a string on the UI thread, after the worker has finished
                // building it.
                activity.runOnUiThread(()->{callback.onDetail(obj.toString()); });
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(callback::onError);
            }
        }).start();
    }
    
    @Override
    public void search(Activity activity, String keyword, SearchCallback callback) {
        if(AppContext.isVpnConnected()){ return; }
        // Created before the thread and captured by it; the UI lambda reads it only after the loop
        // is done.
        List<SearchItem> mList = new ArrayList<>();
        new Thread(() -> {
            try {
                Element html = Jsoup.connect("http://www.haku77.com/index.php?m=vod-search&wd=" + URLEncoder.encode(keyword, "UTF-8")).get();
                ArrayList<Element> list = html.select("span.xing_vb4");
                for (int i = 0; i < list.size(); i++) {
                    // A span without an anchor throws here, and every earlier item is discarded in
                    // favour of onError.
                    SearchItem model = new SearchItem(list.get(i).select("a").get(0).text(), list.get(i).select("a").get(0).attr("href"));
                    mList.add(model);
                }
                activity.runOnUiThread(() -> {
                    if(mList.size() > 0) {
                        callback.onResult(mList);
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
    
    /**
     * Sets the inherited name and defaultOpen; defaultOpen is false.
     */
    public HakuVideoSource() {
        super.name = "视频22";
        super.defaultOpen = false;
    }
}
