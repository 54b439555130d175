/*
 * Sets up process-wide services at startup: crash reporting first, then a player flag, the shared
 * app context, logging, and activity tracking through lifecycle callbacks. Crash uploads are
 * limited by comparing the process name read from /proc with the package name.
 */
package jin._00_love.base;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import jin._03_player.Jzvd;

import androidx.multidex.MultiDexApplication;
import androidx.multidex.MultiDex;

import app.util.ActivityTracker;
import app.util.AppContext;
import app.util.LogSettings;

public class BaseApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context exists when the secondary dex
        // files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initCrashReport();
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;
        AppContext.init(this);
        LogSettings.setEnabled(true);
        // Registered in onCreate so the tracker sees every activity created afterwards, which is
        // what lets later code ask it for the top activity.
        registerActivityLifecycleCallbacks(ActivityTracker.getLifecycleCallbacks());
    }

    private void initCrashReport() {
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        // Only the main process uploads crash reports
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }

    // Reads the process name from /proc/<pid>/cmdline
    private static String getProcessName(int pid) {
        String processName = null;
        BufferedReader reader = null;
        try {
            // cmdline holds the process name padded with NUL characters; trim() removes them
            // because it strips every character at or below a space.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return processName;
    }
}
