/*
 * Turns a download URL into the list of URLs to fetch, and learns their sizes. A URL that does not
 * end in .m3u8 is returned alone. Otherwise resolveRedirect may first follow a master playlist to
 * a media playlist, which is fetched. Its non-comment lines become absolute segment URLs.
 * getSegmentSizes then asks for each URL's content length in parallel batches.
 */
package jin._02_downloader.download;

import android.util.SparseLongArray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import app.util.HttpClients;

public class PlaylistParser {
    //解析ts列表
    static Vector<String> parsePlaylist(String playlistUrl){
        if(playlistUrl == null){
            return null;
        }
        Vector<String> urls = new Vector<>();
        //删除url中的参数部分
        String purePlaylistUrl = playlistUrl.indexOf('?') == -1 ? playlistUrl : playlistUrl.substring(0, playlistUrl.indexOf('?'));
        if(!purePlaylistUrl.endsWith(".m3u8")){
            urls.add(playlistUrl);
            return urls;
        }
        String base = resolveRedirect(playlistUrl);
        if(base == null){
            return null;
        }
        Request request = new Request.Builder()
                .url(base).build();
        Response res = null;
        String[] lines = null;
        try {
            res = HttpClients.getClient().newCall(request).execute();
            if (!res.isSuccessful() || res.body() == null) {
                res.close();
                return null;
            }
            lines = res.body().string().split("\n");
            res.body().close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Needs more than six lines with the sixth ending in .ts; any other layout yields null.
        if(lines.length <= 6 || !lines[5].endsWith(".ts")) {
            return null;
        }
        String parentUrl = null;
        for(var line : lines){
            if(line.startsWith("#")){
                continue;
            }
            if(line.startsWith("http")){
                urls.add(line);
            }else{
                // The prefix for relative lines is found once, from the first one: its resolved
                // URL minus the line's text. Later relative lines reuse that prefix.
                if(urls.size() == 0){
                    String resolved = resolveUrl(base, line);
                    if(resolved == null){
                        return null;
                    }
                    parentUrl = resolved.replace(line, "");
                }
                urls.add(parentUrl + line);
            }
        }
        return urls;
    }
    /**
     * Fetches the URL. If the body contains .m3u8, the regex takes the second line after #EXTM3U
     * and resolves it, which can follow nested playlists through resolveUrl. It returns the URL
     * unchanged when no .m3u8 appears or on an IO error, and null on an unsuccessful response.
     */
    private static String resolveRedirect(String url) {
        if(url == null){
            return null;
        }
        Request request = new Request.Builder().url(url).build();
        Response res = null;
        try {
            res = HttpClients.getClient().newCall(request).execute();
            if(res.isSuccessful() && res.body() != null) {
                String body = res.body().string();
                if (body.contains(".m3u8")) {
                    Pattern pattern = Pattern.compile("#EXTM3U\n.*?\n(.*?)\n");
                    // The appended newline lets the pattern match when the wanted line is the last
                    // one.
                    Matcher matcher = pattern.matcher(body + "\n");
                    if (matcher.find()) {
                        url = resolveUrl(url, matcher.group(1));
                    }
                    return url;
                } else {
                    res.body().close();
                    return url;
                }
            }
            res.close();
        } catch (IOException e) {
            e.printStackTrace();
            return url;
        }
        return null;
    }

    private static String resolveUrl(String base, String url) {
        try{
            HttpURLConnection conn = (HttpURLConnection) new URL(base.replace(base.substring(base.indexOf("/", 8) + 1), url).replace("://", ":%%%").replace("//", "/").replace(":%%%", "://")).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);
            int code = conn.getResponseCode();
            conn.disconnect();
            if(code != HttpURLConnection.HTTP_OK){
                //尝试不添加连接根
                return resolveRedirect(base.replace(base.substring(base.lastIndexOf("/") + 1), url).replace("://", ":%%%").replace("//", "/").replace(":%%%", "://"));
            }else{
                return resolveRedirect(base.replace(base.substring(base.indexOf("/", 8) + 1), url).replace("://", ":%%%").replace("//", "/").replace(":%%%", "://"));
            }
        }catch (Exception e){
            e.printStackTrace();
            return base;
        }
    }

    //并发找到urls中所有对象的大小,和urls一一对应
    static Vector<Long> getSegmentSizes(Vector<String> urls){
        Vector<Long> result = new Vector<>();
        if(urls == null || urls.isEmpty()){
            return result;
        }
        // Batches of 128 threads, each joined before the next batch starts; 300 URLs run as 128,
        // 128 and 44.
        int threadCount = 128;
        SparseLongArray contents = new SparseLongArray();
        for(int i = 0; i < urls.size(); i += threadCount) {
            Vector<Thread> threads = new Vector<>();
            for (int j = i; j < i + (urls.size() - i < threadCount ? urls.size() - i : threadCount); j++) {
                int finalJ = j;
                Thread t = new Thread() {
                    @Override
                    public synchronized void run() {
                        long length = HttpClients.getContentLength(urls.get(finalJ));
                        // SparseLongArray is not thread-safe
                        synchronized (contents) {
                            contents.put(finalJ, length);
                        }
                    }
                };
                threads.add(t);
                t.start();
            }
            for(var thread : threads){
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Keys are URL indexes, so reading keys 0 to size-1 yields the sizes in URL order.
        for(int i = 0; i < contents.size(); i++){
            result.add(contents.get(i));
        }
        return result;
    }
}
