package jin._04_browser;

import java.util.ArrayList;
import java.util.List;

class UrlBlocker {

    private static List<BlockedHost> blockedHosts = new ArrayList<>();

    static {
        blockedHosts.add(new BlockedHost("https://baidutongji"));
        blockedHosts.add(new BlockedHost("http://moresound.tk/music/js/clipboard.min.js"));
        blockedHosts.add(new BlockedHost("http://moresound.tk/music/js/ddos.js"));
        blockedHosts.add(new BlockedHost("h.how5.cn"));
        blockedHosts.add(new BlockedHost("xiongzhang.baidu.com"));
        blockedHosts.add(new BlockedHost("amae.zjcapital.cn"));
        blockedHosts.add(new BlockedHost("e.gsycdb.com"));
        blockedHosts.add(new BlockedHost("www5.oss-cn-hangzhou.aliyuncs.com"));
        blockedHosts.add(new BlockedHost("i.1d1a.com"));
        blockedHosts.add(new BlockedHost("52fanyin.com"));
        blockedHosts.add(new BlockedHost("www.yuyue008.cn"));
    }

    static boolean isBlocked(String url) {
        for (int i = 0; i < blockedHosts.size(); i++) {
            if (url.contains(blockedHosts.get(i).getHost())) {
                return true;
            }
        }
        return false;
    }
}
