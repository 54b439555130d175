/*
 * Settings screen. The outer fragment inflates its layout, retitles and installs the activity's
 * toolbar, and swaps in a preference fragment that gives each preference its handler. One switch
 * chooses between the SD card path and shared external storage for AppConstants.storagePath, the
 * base that the cache paths here and in the other callbacks are built from. The cache entry
 * measures the .Cache folder under that base and confirms through ClearCacheCallback. The other
 * entries open external apps by URI, copy fixed codes to the clipboard or show bundled QR images
 * in a dialog.
 */
package jin._00_love.main;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.InputStream;

import app.util.ActivityTracker;
import app.util.AppContext;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.QqUtils;
import app.util.ToastUtils;

import jin._00_love.base.AppConstants;

public class SettingFragment extends Fragment {
    public SettingFragment() {
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        // The cast assumes the host is an AppCompatActivity, which setSupportActionBar below
        // needs.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        
        // 工具栏
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.setTitle("设置和关于");
        
        // 设置标题栏
        activity.setSupportActionBar(toolbar);
        
        // 加载设置页
        activity.getFragmentManager().beginTransaction().replace(R.id.container, new SettingPreferenceFragment()).commit();
        
        return view;
    }
    
    
    /**
     * Static nested class, so the framework can recreate it with its no-argument constructor after
     * a configuration change.
     */
    public static class SettingPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // 加载布局
            addPreferencesFromResource(R.xml.preference_setting);
            
            // SD卡偏好设置
            if (AppConstants.sdCardPath == null) {
                // SD卡不可用
                findPreference("pref_file_path_SD").setEnabled(false);
                // With no SD path the switch is disabled, so storagePath is never set to a null
                // sdCardPath through this switch.
                findPreference("pref_file_path_SD").setTitle("未检测到SD卡或没有相关权限");
            }
            // The stored value is read before the toggle persists, so the branches are inverted.
            // Example: stored false and the user turns the switch on, so the warning shows and
            // storagePath becomes sdCardPath. Stored true and the user turns it off, so
            // storagePath goes back to the external storage root. Only the in-memory path changes;
            // no files are moved.
            findPreference("pref_file_path_SD").setOnPreferenceChangeListener((preference, newValue) -> {
                // 读取的是切换前的值
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_file_path_SD", false)) {
                    // 使用SD卡
                    DialogUtils.showAlert("非常重要的警告",
                            "开启后软件的所有数据都会在SD卡中（不包括关闭时产生的数据）\n"
                                    + "并且在卸载软件后系统会自动清除软件在SD卡的所有数据（包括下载的视频和音乐）\n"
                                    + "但用户可以在卸载前移动或备份相关文件\n\n"
                                    + "\n路径：/Android/data/quateno.love/files/mounted/QuateNo/\n\n\n"
                                    + "请谨慎开启！！！");
                    // The warning does not block the change: the switch still turns on, because
                    // the handler returns true regardless.
                    AppConstants.storagePath = AppConstants.sdCardPath;
                } else {
                    // 使用默认路径
                    AppConstants.storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                
                // Returning true lets the toggle persist. storagePath has already been updated to
                // match.
                return true;
            });
            
            // 清理缓存
            findPreference("pref_clean_cache").setOnPreferenceClickListener(
                    preference -> {
                        // The size is measured at click time from the current storagePath, so
                        // after switching locations it reports the cache at the new base. The
                        // dialog passes its confirm handling to ClearCacheCallback.
                        DialogUtils.showConfirm("警告",
                                "检测到" + FileUtils.formatSize(FileUtils.getSize(new File(AppConstants.storagePath + "/QuateNo/.Cache/")))
                                        + "缓存\n是否清除(不包含下载的音乐和视频)",
                                "清除", "还是不清了", new ClearCacheCallback(SettingFragment.SettingPreferenceFragment.this));
                        // Returning true marks the click as handled.
                        return true;
                    });
            
            // 加QQ群1
            findPreference("pref_qq_group_1_1").setOnPreferenceClickListener(
                    preference -> {
                        QqUtils.joinGroup("100000001");
                        return true;
                    });
            
            // 加QQ群2
            findPreference("pref_qq_group_2_1").setOnPreferenceClickListener(
                    preference -> {
                        QqUtils.joinGroup("100000002");
                        return true;
                    });
            
            // B站关注
            findPreference("pref_bilibili_follow").setOnPreferenceClickListener(
                    preference -> {
                        // The view intent uses an app-specific URI scheme. If no installed app
                        // handles it, startActivity throws, and the catch turns that into a toast
                        // instead of a crash.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse("bilibili://space/" + "10000000");
                            intent.setData(content_url);
                            // NEW_TASK starts the target app in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            ToastUtils.showSafely("未安装B站或安装的版本不支持");
                        }
                        return true;
                    });
            
            // TG订阅
            findPreference("pref_tg_subscribe").setOnPreferenceClickListener(
                    preference -> {
                        // Same pattern as the entry above: if startActivity throws because the
                        // scheme has no handler, the user only sees a toast.
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse("tg:join?invite=EXAMPLEINVITE000000000");
                            intent.setData(content_url);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            ToastUtils.showSafely("未安装TG或安装的版本不支持");
                        }
                        return true;
                    });
            
            // 支付宝支持
            findPreference("pref_aLiPay").setOnPreferenceClickListener(
                    preference -> {
                        // Paths are relative to the APK assets folder and are opened by
                        // showQrDialog.
                        showQrDialog("支付宝支付支持庄主", "QR/QR_code_1.jpg");
                        return true;
                    });
            
            // 微信支持
            findPreference("pref_WeiXin").setOnPreferenceClickListener(
                    preference -> {
                        showQrDialog("微信支付支持庄主", "QR/QR_code_2.png");
                        return true;
                    });
            
            // 领支付宝红包
            findPreference("pref_red_packet_QC_code").setOnPreferenceClickListener(
                    preference -> {
                        showQrDialog("领取支付宝红包(每天一次，免费互利)", "QR/QR_code_3.jpg");
                        return true;
                    });
            // 领体验金
            findPreference("pref_experience_gold_QC_code").setOnPreferenceClickListener(
                    preference -> {
                        showQrDialog("领取支付宝体验金(每月一次，免费互利)", "QR/QR_code_4.jpg");
                        return true;
                    });
            
            // 复制红包搜索码
            findPreference("pref_red_packet_code").setOnPreferenceClickListener(
                    preference -> {
                        // Only the clipboard and a toast are involved; nothing is opened, so the
                        // user must paste the code by hand.
                        AppContext.copyToClipboard("100000003");
                        ToastUtils.showSafely("已成功复制支付宝搜索码\n请在支付宝首页输入框粘贴并搜索该搜索码领取红包");
                        return true;
                    });
            // 复制体验金搜索码
            findPreference("pref_experience_gold_code").setOnPreferenceClickListener(
                    preference -> {
                        AppContext.copyToClipboard("体验金100000004");
                        ToastUtils.showSafely("已成功复制支付宝搜索码\n请在支付宝首页输入框粘贴并搜索该搜索码领取余额宝体验金");
                        return true;
                    });
        }
        
        
        /**
         * Builds the dialog content in code: a ScrollView holding a vertical LinearLayout with the
         * caption above the image, so tall images can scroll. Every view and the dialog use
         * ActivityTracker's top activity as context, not this fragment's activity.
         */
        private void showQrDialog(String title, String path) {
            ScrollView scrollView = new ScrollView(ActivityTracker.getTopActivity());
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            LinearLayout linearLayout = new LinearLayout(ActivityTracker.getTopActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            // A ScrollView accepts a single direct child, so the linear layout wraps both the
            // caption and the image.
            scrollView.addView(linearLayout);
            
            TextView textView = new TextView(ActivityTracker.getTopActivity());
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setText(title + "\n需要自行截图扫码\n谢谢支持");
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(18F);
            linearLayout.addView(textView);
            
            ImageView imageView = new ImageView(ActivityTracker.getTopActivity());
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // With full width and wrap-content height, adjusting bounds lets the image scale to
            // the width while keeping its aspect ratio.
            imageView.setAdjustViewBounds(true);
            // try-with-resources closes the asset stream. If the asset is missing, opening it
            // throws and a toast is shown; the dialog still opens, with an empty image. An
            // undecodable file makes decodeStream return null, which leaves the image blank.
            try (InputStream in = getResources().getAssets().open(path)) {
                imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                ToastUtils.showSafely("二维码加载失败！");
            }
            linearLayout.addView(imageView);
            
            // The only button just dismisses the dialog, so it stores nothing.
            new MaterialAlertDialogBuilder(ActivityTracker.getTopActivity())
                    .setView(scrollView)
                    .setNegativeButton("下次吧", (di, i) -> {
                        di.dismiss();
                    })
                    .create()
                    .show();
        }
        
    }
    
}
