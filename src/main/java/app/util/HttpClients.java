/*
 * Provides two OkHttp clients, each created on first use: one uses the default proxy selection and
 * the other bypasses any proxy. It also has blocking helpers that return a response body as a
 * string or read Content-Length with a HEAD request. When AppContext reports a VPN, the get
 * helpers return an empty string without sending anything; otherwise they use the no-proxy client.
 */
package app.util;

import java.io.IOException;
import java.net.Proxy;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClients {
    private static OkHttpClient defaultClient;
    private static OkHttpClient noProxyClient;
    private static String[][] defaultHeaders = {};

    private HttpClients() {
    }

    public static OkHttpClient getNoProxyClient() {
        // The lock is taken only while the client is still missing, and the second check inside it
        // stops a thread that had to wait from building another client.
        if (noProxyClient == null) {
            synchronized (HttpClients.class) {
                if (noProxyClient == null) {
                    noProxyClient = new OkHttpClient().newBuilder().proxy(Proxy.NO_PROXY).build();
                }
            }
        }
        return noProxyClient;
    }

    public static OkHttpClient getClient() {
        if (defaultClient == null) {
            synchronized (HttpClients.class) {
                if (defaultClient == null) {
                    defaultClient = new OkHttpClient();
                }
            }
        }
        return defaultClient;
    }

    public static String request(OkHttpClient client, String url, String[][] headers) {
        try {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            // Each header is a name and value pair; the empty default array adds no headers.
            for (String[] header : headers) {
                requestBuilder.addHeader(header[0], header[1]);
            }
            // The body is returned whatever the status code. Only IOException becomes an empty
            // string; a null body makes requireNonNull throw out of this method.
            return Objects.requireNonNull(
                    client.newCall(requestBuilder.build()).execute().body()).string();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static long getContentLength(String url) {
        if (url == null) {
            return 0;
        }
        // Sends HEAD through the default client. It returns 0 for a null url, an unsuccessful
        // status, a missing header or an I/O error.
        Request request = new Request.Builder().url(url).head().build();
        long contentLength = 0;
        try (Response response = getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return 0;
            }

            String contentLengthStr = response.headers().get("Content-Length");
            if (contentLengthStr != null) {
                contentLength = Long.valueOf(contentLengthStr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentLength;
    }

    public static String get(String url) {
        if (AppContext.isVpnConnected()) {
            return "";
        }
        return request(getNoProxyClient(), url, defaultHeaders);
    }

    public static String get(String url, String[][] headers) {
        if (AppContext.isVpnConnected()) {
            return "";
        }
        return request(getNoProxyClient(), url, headers);
    }
}
