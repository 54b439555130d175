/*
 * Hosts the bottom navigation and, once storage write permission is fully granted, sets up storage
 * paths, the download task manager and restored tasks, shows a notice dialog and starts watching
 * the clipboard for download commands. None of that setup runs until the permission callback
 * reports that every permission was granted. Back, pause and resume are forwarded to the Jzvd
 * player.
 */
package jin._00_love.main;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.util.List;

import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.QqUtils;
import app.util.ToastUtils;
import jin._00_love.base.AppConstants;
import jin._00_love.base.BaseActivity;
import jin._02_downloader.dao.DownloadTask;
import jin._02_downloader.dao.TaskManager;
import jin._02_downloader.dialog.AddTaskDialog;
import jin._02_downloader.adapter.DownloadAdapter;
import jin._03_player.Jzvd;

public class MainActivity extends BaseActivity {
    // Removed in onDestroy, so a recreated activity does not leave its old listener behind.
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    /**
     * Called only from the permission callback when all requested permissions are granted.
     */
    private void initAfterPermission() {
        setupStoragePaths();
        TaskManager.init(this);
        restoreDownloads();

        DialogUtils.showConfirm("用户须知","软件不会自动检查更新，发现不能用不好用请自行加群下载最新版（更新很快）\n音乐下载功能需要群机器人的配合，加群了解详情（十分强大）\n本软件不再检测是否被二改过，请通过官方群下载，以免被植入病毒","加群","好的", new DialogUtils.ConfirmListener() {
            @Override
            public void onConfirm() {
                QqUtils.joinGroup("123456789");
            }

            @Override
            public void onCancel() {
                // Do nothing
            }
        });




        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Ignores empty clips and clips without text. Text of the form prefix, name, "##", target
        // is parsed: with "Song" as the name and a target ending in "a.mp3", FileUtils derives a
        // file name and extension from the target, and the dialog gets the target and "Song"
        // joined with that extension.
        clipListener = () -> {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
                return;
            }
            String text=clip.getItemAt(0).getText().toString();
            if(text.startsWith("#AI禁小書#DOWNLOAD#")){
                // startsWith guarantees the prefix is at index 0, so this simply drops it.
                text=text.substring(text.indexOf("#AI禁小書#DOWNLOAD#")+"#AI禁小書#DOWNLOAD#".length());
                // Text without a "##" separator is ignored; parts after the second are not used.
                String[] parts =text.split("##");
                if(parts.length<2){
                    return;
                }
                String name=parts[0];
                String target=parts[1];
                String fileName=FileUtils.getFileName(target);
                // No task is offered when no file name can be taken from the target.
                if(fileName==null){
                    return;
                }
                String suffix=FileUtils.getExtension(fileName);
                // A missing extension leaves the name unchanged.
                if(suffix==null){
                    suffix="";
                }

                AddTaskDialog.getInstance().show(target, name+suffix);

            }

        };
        clipboard.addPrimaryClipChangedListener(clipListener);
    }

    private void setupStoragePaths() {
        // Primary storage is the default; the SD card preference below may replace it.
        AppConstants.storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // There is one entry per storage volume, and unavailable volumes are null. Removing the
        // app-specific tail gives a volume root; a root that differs from primary storage counts
        // as an SD card, and sdCardPath keeps its full app directory. If there are several, the
        // last one wins.
        for (File file : getExternalFilesDirs(Environment.MEDIA_MOUNTED)) {
            if (file != null) {
                String sdPath = file.getAbsolutePath().replace("/Android/data/com.quateno.love/files/mounted", "");
                if (!sdPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    AppConstants.sdCardPath = file.getAbsolutePath();
                }
            }
        }
        // When the preference asks for an SD card but none was found, the preference is switched
        // off and storagePath stays on primary storage.
        boolean useSdCard = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_file_path_SD", false);
        if (useSdCard) {
            if (AppConstants.sdCardPath != null) {
                AppConstants.storagePath = AppConstants.sdCardPath;
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_file_path_SD", false).apply();
                ToastUtils.showSafely("未检测到SD卡或没有相关权限\n自动切换至内置储存");
            }
        }
    }

    private void restoreDownloads() {
        // Tasks are added only while the shared adapter holds none, so running this again while
        // the adapter still holds tasks does not duplicate them.
        if (DownloadAdapter.getInstance().getTaskCount() == 0) {
            for (DownloadTask task : TaskManager.getInstance().getAllTasks()) {
                DownloadAdapter.getInstance().addTask(task, false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The player handles back first; when it reports that it did, the activity does not go
        // back.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
        // Videos are released after the default back handling.
        Jzvd.releaseAllVideos();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);

        XXPermissions.with(this)
                .constantRequest()
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        // Partly granted: the user is sent to the settings page and setup does not
                        // run.
                        if (all) {
                            initAfterPermission();
                        } else {
                            ToastUtils.showSafely("部分权限被拒绝获取，将会会影响后续功能的使用，建议重新打开");
                            XXPermissions.gotoPermissionSettings(MainActivity.this);
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        // never is true when the permission is permanently refused, so only the
                        // settings page can grant it.
                        if (never) {
                            ToastUtils.showSafely("被永久拒绝授权，请手动授予权限");
                            XXPermissions.gotoPermissionSettings(MainActivity.this);
                        } else {
                            ToastUtils.showSafely("获取权限失败");
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (clipListener != null) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback state follows the activity's pause and resume.
        Jzvd.goOnPlayOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Jzvd.goOnPlayOnResume();
    }
}
