/*
 * Adapts the platform SQLiteOpenHelper to the SupportSqliteOpenHelper interface. It forwards
 * configure, create, upgrade, downgrade, open and corruption events to a Callback, replacing each
 * SQLiteDatabase with one cached FrameworkSqliteDatabase wrapper. The helper and its error handler
 * share that wrapper through a one-element array, which close clears. getWritableDatabase reopens
 * after an upgrade or downgrade, so the callback's onOpen only sees a connection opened without
 * migration.
 */
package db.sqlite;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import data.local.db.SupportSqliteDatabase;
import data.local.db.SupportSqliteOpenHelper;

class FrameworkSqliteOpenHelper implements SupportSqliteOpenHelper {
    private final OpenHelper helper;

    FrameworkSqliteOpenHelper(Context context, String name,
                              SupportSqliteOpenHelper.Callback callback) {
        this.helper = createDelegate(context, name, callback);
    }

    private OpenHelper createDelegate(Context context, String name,
                                      SupportSqliteOpenHelper.Callback callback) {
        // The holder is an array created before the super call because the error handler passed to
        // super cannot reach fields of the helper still being constructed.
        final FrameworkSqliteDatabase[] dbRef = new FrameworkSqliteDatabase[1];
        return new OpenHelper(context, name, dbRef, callback);
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        helper.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public SupportSqliteDatabase getWritableDatabase() {
        return helper.getWritableSupportDatabase();
    }

    static class OpenHelper extends SQLiteOpenHelper {
        final SupportSqliteOpenHelper.Callback callback;
        final FrameworkSqliteDatabase[] dbRef;
        private boolean migrating;

        OpenHelper(Context context, String name, final FrameworkSqliteDatabase[] dbRef,
                   final SupportSqliteOpenHelper.Callback callback) {
            super(context, name, null, callback.version, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    FrameworkSqliteDatabase db = dbRef[0];
                    // Corruption reported before any wrapper exists, or after close, is not passed
                    // to the callback.
                    if (db != null) {
                        callback.onCorruption(db);
                    }
                }
            });
            this.callback = callback;
            this.dbRef = dbRef;
        }

        @Override
        public synchronized void close() {
            super.close();
            // Clearing the holder makes the next open build a new wrapper instead of reusing the
            // one around the closed connection.
            dbRef[0] = null;
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            callback.onConfigure(getWrappedDatabase(db));
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            callback.onCreate(getWrappedDatabase(sqLiteDatabase));
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            migrating = true;
            callback.onUpgrade(getWrappedDatabase(sqLiteDatabase), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            migrating = true;
            callback.onDowngrade(getWrappedDatabase(sqLiteDatabase), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            if (!migrating) {
                callback.onOpen(getWrappedDatabase(db));
            }
        }

        synchronized SupportSqliteDatabase getWritableSupportDatabase() {
            migrating = false;
            SQLiteDatabase db = super.getWritableDatabase();
            // Suppose the stored version is 1 and callback.version is 2. The first open runs
            // onUpgrade(1, 2) and skips onOpen, so the helper closes and calls itself again. The
            // second open finds version 2, runs no migration, calls onOpen and returns the
            // wrapper.
            if (migrating) {
                close();
                return getWritableSupportDatabase();
            } else {
                return getWrappedDatabase(db);
            }
        }

        FrameworkSqliteDatabase getWrappedDatabase(SQLiteDatabase sqLiteDatabase) {
            // One wrapper serves a whole connection, so onConfigure, onCreate and onOpen during
            // the same open all receive the same object.
            if (dbRef[0] == null) {
                FrameworkSqliteDatabase dbObj = new FrameworkSqliteDatabase(sqLiteDatabase);
                dbRef[0] = dbObj;
            }
            return dbRef[0];
        }
    }
}
