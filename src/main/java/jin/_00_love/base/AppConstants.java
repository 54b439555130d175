package jin._00_love.base;

public class AppConstants {
    /**
     * sdCardPath and appName start as null and stay null until assigned.
     */
    public static String sdCardPath;
    public static String appName;
    /**
     * Root of the app's files (QuateNo/...): primary storage, or the SD card when the setting is on.
     */
    public static String storagePath;
    public static String errorTips = "你可以做以下尝试:\n 1.再试一次\n 2.重启软件\n 3.反馈给庄主";

}
