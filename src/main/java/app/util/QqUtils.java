/*
 * Opens a chat-group join link through an ACTION_VIEW intent started from the activity on top.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;

public class QqUtils {

    /**
     * Opens the QQ app on the group whose join key is key. Shows a toast when no app takes the link.
     */
    public static void joinGroup(String key) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            // Any failure to start it, including no app for the scheme, is caught and shown as a
            // toast.
            ActivityTracker.getTopActivity().startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showSafely("未安装手机QQ或当前版本不支持");
        }
    }
}
