/*
 * Adapts the platform SQLiteDatabase to SupportSqliteDatabase, so the task store talks only to the
 * interface; compiled statements come back wrapped in FrameworkSqliteStatement.
 */
package db.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import data.local.db.SupportSqliteDatabase;
import data.local.db.SupportSqliteStatement;

/**
 * Forwards each call to the wrapped SQLiteDatabase.
 */
class FrameworkSqliteDatabase implements SupportSqliteDatabase {
    private final SQLiteDatabase database;

    FrameworkSqliteDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    @Override
    public SupportSqliteStatement compileStatement(String sql) {
        return new FrameworkSqliteStatement(database.compileStatement(sql));
    }

    @Override
    public long insert(String table, ContentValues values) {
        // There is no null-column hack, so an empty ContentValues makes the platform insert fail
        // and return -1.
        return database.insert(table, null, values);
    }

    @Override
    public Cursor query(String sql, String[] bindArgs) {
        // Arguments bind to each ? in order, and the caller must close the returned cursor.
        return database.rawQuery(sql, bindArgs);
    }
}
