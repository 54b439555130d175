/*
 * Singleton store for download records in the task table of tasks.db. init opens the database once
 * and getInstance returns the store. Each method runs a single statement keyed by the url-derived
 * task id. Reads close their cursors, and writes go through update, which binds long parameters in
 * order.
 */
package jin._02_downloader.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import data.local.db.SupportSqliteDatabase;
import data.local.db.SupportSqliteOpenHelper;
import data.local.db.SupportSqliteStatement;
import db.sqlite.FrameworkSqliteOpenHelperFactory;
import jin._02_downloader.download.DownloadStatus;

/**
 * The stored download records, one row per task id, kept in insertion order.
 */
public class TaskManager {
    /**
     * Null until init runs, so getInstance returns null before that.
     */
    private static TaskManager instance;
    private final SupportSqliteDatabase db;

    private TaskManager(Context context) {
        SupportSqliteOpenHelper.Callback callback = new SupportSqliteOpenHelper.Callback(1) {
            @Override
            public void onCreate(SupportSqliteDatabase db) {
                // Nothing in the schema makes id unique, so two rows can share an id; hasTask lets
                // callers check before inserting.
                db.execSQL("CREATE TABLE task (id INTEGER, url TEXT, fileName TEXT, dir TEXT,"
                        + " downloadedLength INTEGER, totalLength INTEGER, progress INTEGER)");
            }
        };
        // The database opens synchronously in the constructor, on whatever thread calls init.
        db = new FrameworkSqliteOpenHelperFactory().create(
                new SupportSqliteOpenHelper.Configuration(context, "tasks.db", callback))
                .getWritableDatabase();
    }

    public static void init(Context context) {
        // Keeps the application context so the store outlives any activity; calling init again
        // replaces the instance and opens the database anew.
        instance = new TaskManager(context.getApplicationContext());
    }

    public static TaskManager getInstance() {
        return instance;
    }

    /**
     * Maps every stored field to its column; status, worker and callback are not stored.
     */
    public static ContentValues toRecord(DownloadTask task) {
        ContentValues record = new ContentValues();
        record.put("id", task.id);
        record.put("url", task.url);
        record.put("fileName", task.fileName);
        record.put("dir", task.dir);
        record.put("downloadedLength", task.downloadedLength);
        record.put("totalLength", task.totalLength);
        record.put("progress", task.progress);
        return record;
    }

    public void insert(ContentValues record) {
        db.insert("task", record);
    }

    /**
     * Oldest first. A task whose stored lengths match comes back finished, any other paused.
     */
    public List<DownloadTask> getAllTasks() {
        List<DownloadTask> tasks = new ArrayList<>();
        // ORDER BY rowid returns rows in the order they were inserted.
        try (Cursor cursor = db.query("SELECT url, fileName, dir, downloadedLength, totalLength,"
                + " progress FROM task ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                // The id column is not read; the constructor recomputes the id from the url.
                DownloadTask task = new DownloadTask(cursor.getString(0), cursor.getString(1),
                        cursor.getString(2));
                task.downloadedLength = cursor.getLong(3);
                task.totalLength = cursor.getLong(4);
                task.progress = cursor.getInt(5);
                // Example: 500 of 500 bytes gives SUCCESS, while a totalLength of 0 stays paused
                // even at 0 of 0.
                if (task.totalLength > 0 && task.downloadedLength == task.totalLength) {
                    task.status = DownloadStatus.SUCCESS;
                }
                tasks.add(task);
            }
        }
        return tasks;
    }

    public boolean hasTask(int id) {
        try (Cursor cursor = db.query("SELECT 1 FROM task WHERE id = ?",
                new String[]{String.valueOf(id)})) {
            // True when at least one row has this id.
            return cursor.moveToFirst();
        }
    }

    public long getDownloadedLength(int id) {
        return getLong("SELECT downloadedLength FROM task WHERE id = ?", id);
    }

    public long getTotalLength(int id) {
        return getLong("SELECT totalLength FROM task WHERE id = ?", id);
    }

    public void saveTotalLength(int id, long totalLength) {
        update("UPDATE task SET totalLength = ? WHERE id = ?", totalLength, id);
    }

    public void saveProgress(int id, long downloadedLength, int progress) {
        // progress is widened to long; the values bind to each ? in order, ending with the id.
        update("UPDATE task SET downloadedLength = ?, progress = ? WHERE id = ?",
                downloadedLength, progress, id);
    }

    public void delete(int id) {
        // DELETE also runs through update; a missing id removes nothing.
        update("DELETE FROM task WHERE id = ?", id);
    }

    // 0 when there is no record.
    private long getLong(String sql, int id) {
        try (Cursor cursor = db.query(sql, new String[]{String.valueOf(id)})) {
            // When ids repeat, only the first row returned is read.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private void update(String sql, long... values) {
        // values[i] binds to parameter i+1, since parameters are 1-based; saveTotalLength binds
        // totalLength to 1 and id to 2.
        SupportSqliteStatement statement = db.compileStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.bindLong(i + 1, values[i]);
        }
        statement.executeUpdateDelete();
        // Closing releases the compiled statement; each call compiles a new one.
        statement.close();
    }
}
