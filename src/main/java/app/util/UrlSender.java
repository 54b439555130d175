/*
 * Puts text on the clipboard and shows a toast asking the user to pass it on.
 */
package app.util;

/**
 * Hands a filled-in link to the group's download robot: the link goes to the clipboard for the
 * user to paste there.
 */
public class UrlSender {

    public static void send(String text) {
        AppContext.copyToClipboard(text);
        ToastUtils.showSafely("链接已复制\n请发送给群里的下载机器人");
    }
}
