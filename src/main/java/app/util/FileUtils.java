/*
 * Static, stateless helpers. Url and path parsing feeds the choice of save folder and mime type, a
 * content-uri builder prepares files for other apps, and a recursive walk over listFiles sums or
 * empties a folder. Folder roots come from AppConstants.storagePath.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jin._00_love.base.AppConstants;

public class FileUtils {
    /**
     * Audio extensions in lowercase with their dot; getSavePath lowercases before comparing, so
     * ".MP3" counts too.
     */
    private static final List<String> AUDIO = Arrays.asList(".mp3", ".m4a", ".aac", ".wma", ".flac", ".wav");

    /**
     * Text after the last '/' of a url or path, without query or fragment: "http://a/b/c.mp4?x=1"
     * gives "c.mp4", and a player page "http://a/?url=http://b/c.mp4" the file it carries. Null when
     * there is none.
     */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        // Cuts at the last slash first, then drops everything from the first ? or #. For example,
        // "a/b.mp4#t=5" gives "b.mp4", and a url ending in "/" gives the empty string, hence null.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*$", "");
        return name.isEmpty() ? null : name;
    }

    /**
     * Extension of a file name (or of a url's last segment) with its dot, e.g. ".mp4"; null when
     * there is none.
     */
    public static String getExtension(String fileName) {
        String name = getFileName(fileName);
        // Only the last dot counts: "x.tar.gz" gives ".gz", and "README" gives null.
        if (name == null || name.lastIndexOf('.') == -1) {
            return null;
        }
        return name.substring(name.lastIndexOf('.'));
    }

    /**
     * Folder a download of this name goes to: audio into QuateNo/Music, everything else into
     * QuateNo/Video/Local, which the home subscribe tab lists.
     */
    public static String getSavePath(String fileName) {
        String extension = getExtension(fileName);
        // A null or non-audio extension falls through to the video folder.
        if (extension != null && AUDIO.contains(extension.toLowerCase(Locale.ROOT))) {
            return AppConstants.storagePath + "/QuateNo/Music";
        }
        return AppConstants.storagePath + "/QuateNo/Video/Local";
    }

    /**
     * Uri another app can open the file by; from Android 7 a FileProvider uri, and the intent is
     * given read access to it.
     */
    public static Uri getUri(Intent intent, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Without this flag the receiving app cannot open the content uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority must match a FileProvider declared for this package, and the file must
            // lie under one of its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            return FileProvider.getUriForFile(AppContext.getApplication(),
                    AppContext.getApplication().getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Mime type by extension, the wildcard type when it is unknown.
     */
    public static String getMimeType(File file) {
        String extension = getExtension(file.getName());
        String type = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }

    /**
     * Divides by 1024 while the value is at least 1024 and a larger unit exists. For example, 500
     * gives "500B", 1536 gives "1.50KB", and anything past TB stays in TB.
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + "B" : String.format(Locale.ROOT, "%.2f%s", value, units[unit]);
    }

    /**
     * Bytes of a file, or of everything inside a folder; 0 when missing.
     */
    public static long getSize(File file) {
        // Anything that is not a regular file, including a missing path, is walked as a folder;
        // listFiles returns empty for it, so it adds 0.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        for (File child : listFiles(file.getAbsolutePath())) {
            size += getSize(child);
        }
        return size;
    }

    /**
     * With delete, removes the file at path, or everything inside the folder at path (the folder
     * itself stays).
     */
    public static void processPath(String path, boolean delete) {
        if (!delete) {
            return;
        }
        for (File child : listFiles(path)) {
            // A child's contents are removed before the child itself, since File.delete fails on a
            // non-empty folder.
            processPath(child.getAbsolutePath(), true);
            child.delete();
        }
        File file = new File(path);
        // A plain file has no listable entries, so only this branch removes it.
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * Entries of a folder; empty when it is missing or unreadable.
     */
    public static List<File> listFiles(String dir) {
        // File.listFiles returns null for a missing path, a plain file or an I/O error, and its
        // order is unspecified; the copy gives callers a mutable list.
        File[] files = new File(dir).listFiles();
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }
}
