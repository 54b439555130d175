package jin._04_browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import jin._02_downloader.dialog.AddTaskDialog;
import jin._03_player.JZUtils;

import app.util.DialogUtils;
import app.util.FileUtils;

public class QuateNoWebView extends WebView {

    private static QuateNoWebView instance = null;
    private ResourceSniffer resourceSniffer;
    private int progressBarId = 0;
    private String cookies;
    List<UrlRule> rules = new ArrayList<>();
    //上次嗅探成功的时间
    private long lastSniffTime = 0;

    public boolean clearHistoryOnFinish = false;

    public QuateNoWebView(Context context) {
        super(context);
        setupWebView();
    }

    public QuateNoWebView(Context context, boolean videoParse) {
        super(context);
        this.videoParseEnabled = videoParse;
        setupWebView();
    }

    public QuateNoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    public void setProgressBarId(int id) {
        this.progressBarId = id;
    }

    public void setResourceSniffing(ResourceSniffer sniffer) {
        this.resourceSniffer = sniffer;
    }

    //设置资源嗅探器并返回单一实例
    public QuateNoWebView withResourceSniffer(ResourceSniffer sniffer) {
        this.resourceSniffer = sniffer;
        return instance;
    }

    public void attachJsBridge(Activity activity) {
        addJavascriptInterface(new JsBridge(activity, this), "AndroidWebView");
    }

    class JsBridge {
        Activity activity;

        JsBridge(Activity activity, WebView wv) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void showInfoFromJs(final String name) {
            activity.runOnUiThread(() -> {
            });
        }
    }

    private void init() {
    }

    private void setupWebView() {
        init();
        setVerticalScrollbarOverlay(true);
        setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                if (resourceSniffer != null) {
                    String fileName = FileUtils.getFileName(url);
                    String mediaUrl = null;
                    String suffix = FileUtils.getExtension(fileName);
                    //判断分离出来的地址是否正确
                    if (suffix != null && (suffix.equals(".m3u8") || suffix.equals(".mp4") || suffix.equals(".m4a") || suffix.equals(".aac")
                            || suffix.equals(".wma") || suffix.equals(".mp3") || suffix.equals(".flac") || suffix.equals(".wav"))) {
                        if (url.contains("=http://") || url.contains("=https://"))
                            mediaUrl = url.substring(url.indexOf("=http") + 1);
                        else
                            mediaUrl = url;
                    } else if (url.contains("/share/") && url.length() - url.lastIndexOf("/share/") + 7 == 30) {
                        if (url.contains("url=http"))
                            mediaUrl = url.substring(url.indexOf("url=http") + 4);
                        else
                            mediaUrl = url;
                    }
                    if (url.equals("https://data.video.iqiyi.com/v.mp4")) {
                        mediaUrl = null;
                    }
                    long currTime = System.currentTimeMillis();//限制解析的频率
                    if (currTime > (lastSniffTime + 500) && mediaUrl != null) {
                        lastSniffTime = currTime;
                        resourceSniffer.onResource(view, mediaUrl);
                        resourceSniffer = null;//若有则成功获取Url后析构流程对象
                        super.onLoadResource(view, "");
                    }
                }
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookies = cookieManager.getCookie(url);
                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (UrlBlocker.isBlocked(url)) {
                    return new WebResourceResponse(null, null, null);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.loadUrl(request.getUrl().toString());
                } else {
                    view.loadUrl(request.toString());
                }
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWindow = new WebView(view.getContext());
                newWindow.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWindow);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBarId != 0) {//设置进度条并设置自动隐藏进度条
                    ProgressBar progressBar = JZUtils.scanForActivity(getContext()).findViewById(progressBarId);
                    progressBar.setProgress(newProgress);
                    if (newProgress == 100 && progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(GONE);
                    if (newProgress != 100 && progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(VISIBLE);
                }
                if (newProgress == 100 && clearHistoryOnFinish) {
                    view.clearHistory();
                    clearHistoryOnFinish = false;
                }
                String url = view.getUrl();
                if (url != null) {
                    for (int i = 0; i < rules.size(); i++) {
                        if (url.contains(rules.get(i).getPattern())) {
                            view.loadUrl(rules.get(i).getUrl());
                        }
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        //设置监听器事件
        setDownloadListener((String url, String userAgent, String contentDisposition, String mimetype, long contentLength) -> {
            String fileName;
            String urlFileName;
            if (pendingFileName != null) {
                urlFileName = FileUtils.getFileName(url);
                if (urlFileName == null) {
                    return;
                }
                String extension = FileUtils.getExtension(urlFileName);
                extension = extension == null ? "" : extension;
                fileName = pendingFileName + extension;
                pendingFileName = null;
            } else {
                fileName = FileUtils.getFileName(url);
            }
            AddTaskDialog.getInstance().show(url, fileName);
        });
        configureSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    //返回此WebView的单一实例,并允许视频页面解析
    public static QuateNoWebView getInstance(Context context) {
        if (instance == null) {
            synchronized (QuateNoWebView.class) {
                if (instance == null) {
                    instance = new QuateNoWebView(context, true);
                    instance.getSettings().setBlockNetworkImage(true);
                }
            }
        }
        return instance;
    }

    @Override//添加解析视频网站的功能
    public void loadUrl(String url) {
        if (videoParseEnabled
                && (url.contains(".iqiyi.com")
                || url.contains(".youku.com")
                || url.contains(".le.com")
                || url.contains(".letv.com")
                || url.contains("v.qq.com")
                || url.contains(".tudou.com")
                || url.contains(".mgtv.com")
                || url.contains("film.sohu.com")
                || url.contains("tv.sohu.com")
                || url.contains(".acfun.cn")
                || url.contains(".bilibili.com")
                || url.contains(".pptv.com")
                || url.contains("vip.1905.com")
                || url.contains(".yinyuetai.com")
                || url.contains(".fun.tv")
                || url.contains(".56.com")
                || url.contains(".wasu.cn"))) {

            List<String> names = new ArrayList<>();
            List<DialogUtils.ItemListener> listeners = new ArrayList<>();
            names.add("解析方式(推荐A)");
            listeners.add(() -> super.loadUrl("http://www.8090g.cn/ceshi/?url=" + url));
            names.add("解析方式1");
            listeners.add(() -> super.loadUrl("https://5.5252e.com/jq1/?url=" + url));
            names.add("解析方式2");
            listeners.add(() -> super.loadUrl("https://5.5252e.com/jx/b.php?url=" + url));
            names.add("解析方式3");
            listeners.add(() -> super.loadUrl("https://jiexi.380k.com/?url=" + url));
            names.add("解析方式4");
            listeners.add(() -> super.loadUrl("http://www.1717yun.com/jx/ty.php?url=" + url));
            names.add("解析方式5");
            listeners.add(() -> super.loadUrl("https://dhyjiexi.arpps.com/?url=" + url));
            names.add("解析方式6");
            listeners.add(() -> super.loadUrl("http://jx.598110.com/?url=" + url));
            names.add("解析方式7");
            listeners.add(() -> super.loadUrl("http://jx.598110.com/v/2.php?url=" + url));
            names.add("解析方式8");
            listeners.add(() -> super.loadUrl("http://jx.598110.com/v/3.php?url=" + url));
            names.add("解析方式9");
            listeners.add(() -> super.loadUrl("http://jx.598110.com/v/4.php?url=" + url));
            names.add("解析方式10");
            listeners.add(() -> super.loadUrl("http://jx.598110.com/v/5.php?url=" + url));
            names.add("解析方式11");
            listeners.add(() -> super.loadUrl("http://jx.598110.com/v/6.php?url=" + url));
            DialogUtils.showItems("选择解析方式", names, listeners);
        } else {
            super.loadUrl(url);
        }
    }

    private boolean videoParseEnabled = false;

    private String pendingFileName = null;

    public interface ResourceSniffer {
        void onResource(WebView view, String url);
    }

}
