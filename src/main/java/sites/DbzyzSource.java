/*
 * Scrapes one video site for search and detail: search reads each a.videoName link on a results
 * page into a SearchItem, and detail turns one item's page into a JSON string holding its title,
 * description and playlist groups of name and href pairs. Each method does nothing while
 * AppContext reports a VPN. Otherwise it does its blocking Jsoup request on a new thread and posts
 * one callback through the Activity's UI thread, and any exception becomes onError.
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

public class DbzyzSource extends SearchSource implements Serializable {

    /**
     * Sets the inherited name and defaultOpen fields; defaultOpen starts false.
     */
    public DbzyzSource() {
        name = "视频08";
        defaultOpen = false;
    }

    @Override
    public void detail(Activity activity, String url, DetailCallback callback) {
        if (AppContext.isVpnConnected()){
            return;
        }
        // One new thread per call keeps the blocking fetch off Android's main thread.
        new Thread(() -> {
            try {
                Element doc = Jsoup.connect(url).get();
                String title = doc.select("p.whitetitle").get(0).text();
                // The description comes from the third "div.ardess" section, so at least three
                // must exist, or the index throws and onError follows.
                String text = doc.select("div.ardess").get(2).select("div.playlist.wbox").get(0).text();
                // Headings and playlists both come from the first section and pair by index; fewer
                // headings than playlists makes titles.get(i) throw, while extra headings are
                // ignored.
                ArrayList<Element> titles = doc.select("div.ardess").get(0).select("h4 div a");
                ArrayList<Element> contents = doc.select("div.ardess").get(0).select("div.playlist.wbox");

                JSONArray downList = new JSONArray();
                for (int i = 0; i < contents.size(); i++) {
                    String titleText = titles.get(i).text();
                    ArrayList<Element> elements = contents.get(i).select("li a");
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
                // Only the serialized JSON string crosses to the UI thread, where onDetail
                // receives it.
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
                // The query is URL-encoded as UTF-8 (a space becomes "+") and placed in the path;
                // the page segment is fixed at pg-1, so each search fetches a single page.
                Element document = Jsoup.connect("http://dbzyz.com/index.php?m=vod-search-pg-1-wd-" + URLEncoder.encode(string, "UTF-8") + ".html").get();
                ArrayList<Element> elements = document.select("a.videoName");
                for (Element element : elements) {
                    String title = element.text();
                    String href = element.attr("href");
                    SearchItem searchItem = new SearchItem(title, href);
                    searchItemList.add(searchItem);
                }
                // Callbacks run on the UI thread, and an empty list goes to onError.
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
