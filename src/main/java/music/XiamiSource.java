/*
 * Searches a music service's song API and turns each hit into a JSON record of playable files
 * grouped under one list. search runs on a background thread. There, refreshCookie collects
 * session cookies and a token through fetchCookies, buildUrl signs the search request with that
 * token, and the response is parsed into SearchItem entries that are delivered on the UI thread.
 * The _xmToken and _xmCookie fields carry state between these steps, so refreshCookie has to run
 * before buildUrl and before the Cookie header is built. detail does no network work and hands the
 * stored JSON straight back.
 */
package music;

import android.app.Activity;

import java.io.Serializable;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callback.DetailCallback;
import callback.SearchCallback;

import jin._05_search._01_item.SearchItem;
import source.SearchSource;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.HttpClients;
import app.util.StringUtils;

public class XiamiSource extends SearchSource implements Serializable {

    /**
     * Token taken from the session cookie. It starts empty and is the first part of every string
     * that buildUrl signs.
     */
    private String _xmToken = "";

    /**
     * Cookie header template built by refreshCookie. It holds a $UID$ marker that search replaces
     * with getUid() when sending.
     */
    private String _xmCookie = "";

    public XiamiSource() {
        name = "虾米音乐";
        defaultOpen = true;
    }

    /**
     * Requests a fixed list endpoint only to receive its Set-Cookie headers, then rebuilds
     * _xmToken and _xmCookie from them. If either cookie fetch yields nothing, the method returns
     * early and both fields keep their earlier values.
     */
    private void refreshCookie() {
        long callId = currentTime();
        String requestStr = "{\"requestStr\":\"{\\\"header\\\":{\\\"platformId\\\":\\\"h5\\\",\\\"callId\\\":" + callId + ",\\\"appVersion\\\":1000000,\\\"resolution\\\":\\\"600*1067\\\"},\\\"model\\\":{\\\"listId\\\":\\\"873784428\\\",\\\"isFullTags\\\":false,\\\"pagingVO\\\":{\\\"pageSize\\\":1000,\\\"page\\\":1}}}\"}";
        // No token is put in front of this sign string, unlike in buildUrl, so it starts with "&".
        // The same callId goes into the t parameter so the signature matches the request.
        String signStr = "&" + callId + "&YOUR_APP_KEY&" + requestStr;
        String sign = StringUtils.md5(signStr);
        String url = "https://h5api.m.xiami.com/h5/mtop.alimusic.music.list.collectservice.getcollectdetail/1.0/?"
                + "jsv=2.4.0&appKey=YOUR_APP_KEY&t=" + callId + "&sign=" + sign + "&api=mtop.alimusic.music.list.collectservice.getcollectdetail"
                + "&v=1.0&type=originaljsonp&timeout=200000&dataType=originaljsonp&closeToast=true&callback=mtopjsonp1"
                + "&data=%7B%22requestStr%22%3A%22%7B%5C%22header%5C%22%3A%7B%5C%22platformId%5C%22%3A%5C%22h5%5C%22%2C%5C%22callId%5C%22%3A"
                + callId + "%2C%5C%22appVersion%5C%22%3A1000000%2C%5C%22resolution%5C%22%3A%5C%221920*375%5C%22%7D%2C%5C%22model%5C%22%3A%7B%5C%22listId%5C%22%3A%5C%22873784428%5C%22%2C%5C%22isFullTags%5C%22%3Afalse%2C%5C%22pagingVO%5C%22%3A%7B%5C%22pageSize%5C%22%3A1000%2C%5C%22page%5C%22%3A1%7D%7D%7D%22%7D";
        // Only the response's Set-Cookie text comes back from fetchCookies; the body is never
        // read.
        String cookieStr = fetchCookies(url);
        if (cookieStr.isEmpty()) return;

        // 获取token
        StringBuilder cookie = new StringBuilder();
        // Starts from the current token so that it is kept when no "_m_h5_tk=" segment is found.
        String token = _xmToken;
        String[] arrCookies = cookieStr.split(";", 0);
        for (String arrCookie : arrCookies) {
            // Every segment that mentions _m_h5_tk is copied into the cookie string, but only one
            // containing "_m_h5_tk=" sets the token.
            if (arrCookie.contains("_m_h5_tk")) {
                // 获取 token
                if (arrCookie.contains("_m_h5_tk=")) {
                    // Keeps the part before the first underscore, so "_m_h5_tk=abc_123" gives
                    // "abc".
                    token = arrCookie.replace("_m_h5_tk=", "").split("_", 0)[0];
                }
                cookie.append(arrCookie).append(";");
            }
        }


        // 获取 cna
        String jsStr = fetchCookies("http://log.mmstat.com/eg.js");
        // The cna value is looked for in the Set-Cookie text of this second request, not in a
        // script body.
        if (jsStr.isEmpty()) return;

        String cna;
        // The lazy match stops at the first semicolon after "cna=", so "cna=xyz; Path=/" yields
        // "xyz". With no match, the header is sent with an empty quoted cna.
        Matcher matcher = Pattern.compile("cna=(.*?);").matcher(jsStr);
        if (matcher.find()) {
            cna = matcher.group(1);
        } else {
            cna = "";
        }

        // The Max-Age attribute text is removed so it does not appear in the Cookie header sent
        // later.
        _xmCookie = cookie.toString().replace("Max-Age=604800", "");
        // The final header puts cna and the $UID$ marker ahead of the collected token cookies, as
        // in cna="xyz"; uidXM=$UID$; _m_h5_tk=...;.
        _xmCookie = "cna=\"" + cna + "\"; uidXM=$UID$; " + _xmCookie;
        _xmToken = token;

    }

    /**
     * Search results already carry the full JSON record, so it is passed straight to the callback
     * on the caller's thread.
     */
    @Override
    public void detail(Activity activity, String detailUrl, DetailCallback detailCallback) {
        detailCallback.onDetail(detailUrl);
    }

    @Override
    public void search(Activity activity, String key, SearchCallback searchCallback) {
        // Filled only by the worker thread and read on the UI thread after the loop has finished.
        List<SearchItem> items = new ArrayList<>();
        new Thread(() -> {
            try {
                //构建搜索页url
                // Escaped twice: for the inner JSON, then for the requestStr string around it.
                String quotedKey = JSONObject.quote(JSONObject.quote(key));
                // For the key abc, quoting twice gives "\"abc\"", and trimming the outer quotes
                // leaves \"abc\", which fits inside the escaped requestStr text like the other
                // values. The request asks for the first page of 50 songs.
                String data = "\\\"model\\\":{\\\"key\\\":" + quotedKey.substring(1, quotedKey.length() - 1) +
                        ",\\\"pagingVO\\\":{\\\"page\\\":1,\\\"pageSize\\\":50}}";
                // Must run before buildUrl, which signs with _xmToken, and before the Cookie
                // header below reads _xmCookie.
                refreshCookie();
                String url = buildUrl("mtop.alimusic.search.searchservice.searchsongs", data);
                String item = HttpClients.get(url, new String[][]{
                        {"Method", "GET"},
                        {"Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"},
                        {"User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 " +
                                "(KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36"},
                        {"Pragma", "no-cache"},
                        {"Cache-Control", "no-cache"},
                        {"Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8,zh-TW;q=0.7"},
                        {"Accept", "*/*"},
                        {"Connection", "keep-alive"},
                        {"Cookie", _xmCookie.replace("$UID$", getUid())}
                });


                // Songs sit two data levels down. A missing key throws, and the catch reports
                // onError.
                JSONArray songs = new JSONObject(item).getJSONObject("data").getJSONObject("data").getJSONArray("songs");
                for (int i = 0; i < songs.length(); i++) {
                    JSONObject jObj = songs.getJSONObject(i);
                    String name = jObj.getString("songName");
                    String singers = jObj.getString("singers");
                    // getInt throws if songId is not numeric, which ends the whole search, not
                    // just this song.
                    String songId = jObj.getInt("songId") + "";
                    JSONArray downList = new JSONArray();
                    JSONArray downListInfo = new JSONArray();
                    JSONArray listenFiles = jObj.getJSONArray("listenFiles");
                    for (int j = 0; j < listenFiles.length(); j++) {
                        String type = listenFiles.getJSONObject(j).getString("quality");
                        String des;
                        // Turns the quality letter into a numeric label joined to the format. For
                        // example, quality "h" with format "mp3" becomes "320_mp3", and an unknown
                        // letter gives "???_mp3".
                        switch (type) {
                            case "e":
                                des = "32_" + listenFiles.getJSONObject(j).getString("format");
                                break;
                            case "f":
                                des = "64_" + listenFiles.getJSONObject(j).getString("format");
                                break;
                            case "l":
                                des = "128_" + listenFiles.getJSONObject(j).getString("format");
                                break;
                            case "h":
                                des = "320_" + listenFiles.getJSONObject(j).getString("format");
                                break;
                            case "s":
                                des = "2000_" + listenFiles.getJSONObject(j).getString("format");
                                break;
                            default:
                                des = "???_" + listenFiles.getJSONObject(j).getString("format");
                                break;
                        }
                        JSONObject item1 = new JSONObject();
                        item1.put("name", des);
                        item1.put("href", listenFiles.getJSONObject(j).getString("listenFile"));
                        downListInfo.put(item1);
                    }
                    // Each song gets one group, titled "列表", holding all of its listen files.
                    JSONObject subItem = new JSONObject();
                    subItem.put("title", "列表");
                    subItem.put("downListInfo", downListInfo);
                    downList.put(subItem);

                    // This JSON string is what detail later receives and passes on unchanged.
                    JSONObject save = new JSONObject();
                    save.put("type", "music");
                    save.put("title", name + " - " + singers);
                    save.put("id", songId);
                    save.put("text", "");
                    save.put("downList", downList);

                    items.add(new SearchItem(name + " - " + singers, save.toString()));
                }
                // Results are delivered on the UI thread, and an empty list is reported as an
                // error rather than as an empty result.
                activity.runOnUiThread(() -> {
                    if (items.size() > 0) {
                        searchCallback.onResult(items);
                    } else {
                        searchCallback.onError();
                    }
                });
            } catch (Exception e) {
                // Any failure, including a parse error partway through, drops the partial list and
                // reports onError.
                e.printStackTrace();
                activity.runOnUiThread(searchCallback::onError);
            }
        }).start();
    }

    /**
     * Sends a GET and returns all Set-Cookie header values joined with no separator. It returns ""
     * when there are none or when the request fails.
     */
    private String fetchCookies(String url) {
        try {
            // A one-element array is used because the interceptor lambda can only capture
            // effectively final variables.
            final String[] cookie = new String[1];
            // The client bypasses any system proxy, and its interceptor copies the cookies before
            // the response is handed back.
            OkHttpClient client = new OkHttpClient.Builder()
                    .proxy(Proxy.NO_PROXY)
                    .addInterceptor(chain -> {
                        Response originalResponse = chain.proceed(chain.request());
                        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
                            StringBuilder data = new StringBuilder();
                            for (String s : originalResponse.headers("Set-Cookie")){
                                data.append(s);
                            }
                            cookie[0] = data.toString();
                        }
                        return originalResponse;
                    })
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Method", "GET")
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) XIAMI-MUSIC/3.0.2 Chrome/51.0.2704.106 Electron/1.2.8 Safari/537.36")
                    .build();
            // The body is closed unread; only the headers captured by the interceptor are needed.
            client.newCall(request).execute().close();
            // no Set-Cookie header yields an empty result
            return cookie[0] == null ? "" : cookie[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Milliseconds since the epoch, used both as callId and as the t parameter.
     */
    private long currentTime() {
        Date date = new Date();
        return date.getTime();
    }

    /**
     * Fixed value put in place of the $UID$ marker in _xmCookie.
     */
    private String getUid() {
        return "12345678";
    }

    /**
     * Builds a signed GET URL for the named API. data is spliced in after the header object inside
     * requestStr, and the MD5 of token, callId, app key and requestStr becomes the sign.
     * requestStr is then URL-encoded as the data parameter. Returns "" if building fails.
     */
    private String buildUrl(String api, String data) {
        try {
            long callId = currentTime();
            String requestStr = "{\"requestStr\":\"{\\\"header\\\":{\\\"platformId\\\":\\\"h5\\\",\\\"callId\\\":" + callId
                    + ",\\\"appVersion\\\":1000000,\\\"appId\\\":200,\\\"openId\\\":0,\\\"resolution\\\":\\\"2560x1440\\\"},"
                    + data + "}\"}";
            // callId appears in the header, the sign string and t, so all three must come from
            // this single currentTime call.
            String signStr = _xmToken + "&" + callId + "&YOUR_APP_KEY&" + requestStr;
            String sign = StringUtils.md5(signStr);
            String url = "https://acs.m.xiami.com/h5/" + api + "/1.0/?"
                    + "jsv=2.4.0&appKey=YOUR_APP_KEY&t=" + callId + "&sign=" + sign + "&v=1.0&"
                    + "AntiCreep=true&AntiFlood=true&type=originaljson&dataType=originaljsonp&api=" + api
                    + "&data=" + URLEncoder.encode(requestStr, "utf-8");
            return url;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
