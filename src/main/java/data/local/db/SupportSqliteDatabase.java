/*
 * The minimal database calls the task store uses; FrameworkSqliteDatabase forwards each one to the
 * platform database.
 */
package data.local.db;

import android.content.ContentValues;
import android.database.Cursor;

public interface SupportSqliteDatabase {
    void execSQL(String sql);

    SupportSqliteStatement compileStatement(String sql);

    long insert(String table, ContentValues values);

    Cursor query(String sql, String[] bindArgs);
}
