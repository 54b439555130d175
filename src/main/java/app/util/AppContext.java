/*
 * Holds the Application passed to init for use anywhere in the process, and offers two helpers.
 * One checks the device's network interfaces for a VPN, and the other copies plain text to the
 * clipboard. getApplication returns null, and copyToClipboard fails, until init has been called.
 */
package app.util;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;

public class AppContext {
    private static Application application;

    public static void init(Application context) {
        application = context;
    }

    public static boolean isVpnConnected() {
        boolean vpnUp = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    // Only interfaces that are up and have at least one address are checked, and
                    // among those the names tun0 and ppp0 count as a VPN.
                    if (!networkInterface.isUp() ||
                            networkInterface.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if ("tun0".equals(networkInterface.getName()) ||
                            "ppp0".equals(networkInterface.getName())) {
                        vpnUp = true;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure is printed and then ignored, so the method returns what it found before
            // the failure, or false if it found nothing.
            throwable.printStackTrace();
        }
        return vpnUp;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * The clip's label is the package name.
     */
    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getApplication().getPackageName(), text);
        clipboard.setPrimaryClip(clip);
    }
}
