/*
 * Holds what the player needs to open a stream: URL, title, request headers and a looping flag. A
 * source is either plain, built from a URL and a title, or JSON, where the constructor parses a
 * playlist object into group titles (playList) and per-group entry lists (playListInfoList) and
 * takes the current entry from two indexes. The position setters only store the indexes and do not
 * change the URL or title. cloneMe rebuilds from the same inputs, so a clone starts with an empty
 * header map and looping off.
 */
package jin._03_player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jin._03_player.item.PlayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JZDataSource {

  private String currentUrl;

  private String currentTitle;

  private JSONObject playListJson;
  /**
   * Index of the group in playListInfoList.
   */
  private int playListPosition;
  /**
   * Index of the entry within the selected group.
   */
  private int playBeanListPosition;
  private boolean isJsonMode;

  private boolean looping = false;
  private HashMap<String, String> headerMap = new HashMap<>();

  private List<PlayList> playList = new ArrayList<>();

  /**
   * Parallel to playList: element i holds the entries of group i.
   */
  private List<List<PlayList>> playListInfoList = new ArrayList<>();

  JZDataSource(String url, String title) {
    currentUrl = url;
    currentTitle = title;
    isJsonMode = false;
  }

  JZDataSource cloneMe() {
    if (isJsonMode) {
      return new JZDataSource(playListJson, playListPosition, playBeanListPosition);
    }
    return new JZDataSource(currentUrl, currentTitle);
  }

  String getCurrentTitle() {
    return currentTitle;
  }

  String getCurrentUrl() {
    return currentUrl;
  }

  HashMap<String, String> getHeaderMap() {
    return headerMap;
  }

  int getPlayBeanListPosition() {
    return playBeanListPosition;
  }

  List<PlayList> getPlayList() {
    return playList;
  }

  List<List<PlayList>> getPlayListInfoList() {
    return playListInfoList;
  }

  int getPlayListPosition() {
    return playListPosition;
  }

  boolean isJsonMode() {
    return isJsonMode;
  }

  boolean isLooping() {
    return looping;
  }

  void setCurrentTitle(String title) {
    currentTitle = title;
  }

  void setCurrentUrl(String url) {
    currentUrl = url;
  }

  void setHeaderMap(HashMap<String, String> headerMap) {
    this.headerMap = headerMap;
  }

  void setLooping(boolean looping) {
    this.looping = looping;
  }

  void setPlayBeanListPosition(int position) {
    playBeanListPosition = position;
  }

  void setPlayListPosition(int position) {
    playListPosition = position;
  }

  public JZDataSource(JSONObject playListJson, int listPosition, int subListPosition) {

    this.playListJson = playListJson;
    playListPosition = listPosition;
    playBeanListPosition = subListPosition;

    try {
      // title
      String title = playListJson.getString("title");

      // downList
      JSONArray downList = playListJson.getJSONArray("downList");

      // Both lists are cleared so each group index lines up with its entry list.
      playList.clear();
      playListInfoList.clear();


      for (int i = 0; i < downList.length(); i++) {

        List<PlayList> entries = new ArrayList<>();

        // downListInfo
        JSONArray downListInfo = downList.getJSONObject(i).getJSONArray("downListInfo");

        for (int j = 0; j < downListInfo.length(); j++) {
          JSONObject entry = downListInfo.getJSONObject(j);
          String name = entry.getString("name");

          String href = entry.getString("href");

          // The name joins the playlist title and the entry name with "$", e.g. title "A" and name
          // "01" give "A$01"; the href is stored as the second argument.
          entries.add(new PlayList(title + "$" + name, href));
        }

        // A group row keeps only its title, with null in place of a link.
        playList.add(new PlayList(downList.getJSONObject(i).getString("title"), null));
        playListInfoList.add(entries);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }


    // getKey of the selected entry supplies the URL and getName the title.
    currentUrl = playListInfoList.get(listPosition).get(subListPosition).getKey();
    currentTitle = playListInfoList.get(listPosition).get(subListPosition).getName();
    isJsonMode = true;
  }
}
