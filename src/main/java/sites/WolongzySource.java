/*
 * Scrapes one video site for search and detail. search turns the first link in each li of
 * ul.videoContent into a SearchItem; detail reads an item's page by the position of its
 * div.width1200.white sections and builds a JSON string of title, description and playlist groups.
 * Both methods return with no callback while a VPN is connected. Otherwise they fetch on a new
 * thread and post one callback via the Activity's UI thread, with onError for any exception.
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

public class WolongzySource extends SearchSource implements Serializable {

    public WolongzySource() {
        // Sets the inherited name and defaultOpen fields; defaultOpen starts false.
        name = "视频10";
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
                // The label "名称：" uses a full-width colon; removing it turns "名称：Foo" into "Foo".
                String title = doc.select("p.whitetitle").get(0).text().replace("名称：", "");
                // Sections are picked by position: the second gives the description, joined from
                // the text of its div elements, and the third gives the playlists, so fewer than
                // three sections throws.
                String text = doc.select("div.width1200.white").get(1).select("div").text();
                // Each h4 div heading labels the playlist at the same index; a missing heading
                // throws.
                ArrayList<Element> titles = doc.select("div.width1200.white").get(2).select("h4 div");
                ArrayList<Element> contents = doc.select("div.width1200.white").get(2).select("div.playlist.wbox");

                JSONArray downList = new JSONArray();
                for (int i = 0; i < contents.size(); i++) {
                    String titleText = titles.get(i).text();
                    ArrayList<Element> elements = contents.get(i).select("li");
                    JSONArray downListInfo = new JSONArray();
                    for (int j = 0; j < elements.size(); j++) {
                        String elementText = elements.get(j).select("a font").text();
                        // An li with no such text is skipped rather than failing the detail.
                        if (!elementText.isEmpty()){
                            String[] elementKeyValue = elementText.replace(" ", "%%%").split("%%%");
                            String name = elementKeyValue[0];
                            String href = elementKeyValue[1];
                            JSONObject downItem = new JSONObject();
                            downItem.put("name",name);
                            downItem.put("href",href);
                            downListInfo.put(downItem);
                        }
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
                // The query is UTF-8 URL-encoded into the searchword parameter, e.g. a space
                // becomes "+".
                Element document = Jsoup.connect("http://wolongzy.net/search.html?searchword=" + URLEncoder.encode(string, "UTF-8")).get();
                ArrayList<Element> elements = document.select("ul.videoContent li");
                for (Element element : elements) {
                    String title = element.select("a").get(0).text();
                    String href = element.select("a").get(0).attr("href");
                    SearchItem searchItem = new SearchItem(title, href);
                    searchItemList.add(searchItem);
                }
                // Zero results is reported as onError.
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
