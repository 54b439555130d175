package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for Tencent Bugly's crash reporting, a remote service that is not rebuilt here: it
 * takes the app's settings and sends nothing anywhere.
 */
public class CrashReport {

    /**
     * Installs no crash handler, unlike Bugly's.
     */
    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy userStrategy) {
    }

    public static class UserStrategy {

        public UserStrategy(Context context) {
        }

        public void setUploadProcess(boolean uploadProcess) {
        }
    }
}
