/*
 * Scrapes a video listing site with Jsoup for a different page layout. search() reads tr.DianDian
 * rows and keeps the first link of each as a SearchItem. detail() takes the title from the first
 * div.videoDetail item with its label prefix removed, the description from div.contentNR, and the
 * values of div.contentURL inputs as links. A reported VPN stops both calls; otherwise the fetch
 * runs on its own thread and the callbacks are posted via runOnUiThread.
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

public class YongjiuVideoSource extends SearchSource implements Serializable {
    
    @Override
    public void detail(Activity activity, String url, DetailCallback callback) {
        // Neither onDetail nor onError runs when a VPN is reported.
        if(AppContext.isVpnConnected()){ return; }
        new Thread(()->{
            try {
                Element html = Jsoup.connect(url).get();
                // replace() strips the literal label text; if the label is absent, the item text
                // is used unchanged.
                String title = html.select("div.videoDetail li").get(0).text().replace("影片名称:", "");
                String text = html.select("div.contentNR").get(0).text();
                JSONArray downList = new JSONArray();
                // Links come from input values read with val(), not from element text.
                ArrayList<Element> downListInfo = html.select("div.contentURL input");
                JSONArray array = new JSONArray();
                for(int j = 0; j < downListInfo.size(); j++){
                    String a = downListInfo.get(j).val();
                    // only m3u8 entries of the form "name$href" are kept
                    if(a.endsWith(".m3u8")) {
                        // split() takes a regex in which $ is an anchor, hence the swap to a
                        // literal marker first: "ep1$path/1.m3u8" becomes "ep1" and "path/1.m3u8".
                        a = a.replace("$", "%%%");
                        String arr[] = a.split("%%%");
                        String name = arr[0];
                        // A kept value still needs a $, or this index throws and the whole detail
                        // fails.
                        String href = arr[1];
                        JSONObject obj = new JSONObject();
                        obj.put("name", name);
                        obj.put("href", href);
                        array.put(obj);
                    }
                }
                JSONObject obj = new JSONObject();
                // All kept links go into one group with a fixed title, so downList always has
                // exactly one element, possibly with an empty downListInfo.
                obj.put("title", "列表");
                obj.put("downListInfo", array);
                downList.put(obj);
                
                JSONObject detailObj = new JSONObject();
                detailObj.put("type", "video");
                detailObj.put("title", title);
                detailObj.put("text", text);
                detailObj.put("downList", downList);
                activity.runOnUiThread(()->{callback.onDetail(detailObj.toString()); });
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(callback::onError);
            }
        }).start();
    }
    
    @Override
    public void search(Activity activity, String keyword, SearchCallback callback) {
        if(AppContext.isVpnConnected()){ return; }
        List<SearchItem> mList = new ArrayList<>();
        new Thread(() -> {
            try {
                Element htmlElement = Jsoup.connect("http://yongjiuzy.cc/index.php?m=vod-search&wd=" + URLEncoder.encode(keyword, "UTF-8")).get();
                ArrayList<Element> list = htmlElement.select("tr.DianDian");
                for (int i = 0; i < list.size(); i++) {
                    // Each row contributes its first anchor's text and raw href; a row with no
                    // anchor throws and drops all results.
                    SearchItem model = new SearchItem(list.get(i).select("a").get(0).text(), list.get(i).select("a").get(0).attr("href"));
                    mList.add(model);
                }
                activity.runOnUiThread(() -> {
                    // Zero rows is reported as onError, as a failed fetch is.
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
     * Sets the inherited name and defaultOpen, leaving defaultOpen false.
     */
    public YongjiuVideoSource() {
        super.name = "视频14";
        super.defaultOpen = false;
    }
}
