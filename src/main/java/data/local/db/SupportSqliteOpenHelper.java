/*
 * Describes how a database gets opened. A Factory turns a Configuration (context, file name and
 * schema Callback) into a helper, whose getWritableDatabase yields the SupportSqliteDatabase that
 * queries run on. The Callback carries the schema version and the hooks run against that database.
 */
package data.local.db;

import android.content.Context;

public interface SupportSqliteOpenHelper {
    void setWriteAheadLoggingEnabled(boolean enabled);

    SupportSqliteDatabase getWritableDatabase();

    /**
     * Schema hooks. Only onCreate has no default; the others do nothing unless overridden.
     */
    abstract class Callback {
        /**
         * Schema version the database is created at or migrated to; TaskManager passes 1.
         */
        public final int version;

        public Callback(int version) {
            this.version = version;
        }

        public void onConfigure(SupportSqliteDatabase db) {
        }

        public abstract void onCreate(SupportSqliteDatabase db);

        public void onUpgrade(SupportSqliteDatabase db, int oldVersion, int newVersion) {
        }

        public void onDowngrade(SupportSqliteDatabase db, int oldVersion, int newVersion) {
        }

        public void onOpen(SupportSqliteDatabase db) {
        }

        public void onCorruption(SupportSqliteDatabase db) {
        }
    }

    class Configuration {
        public final Context context;
        public final String name;
        public final Callback callback;

        /**
         * All fields are final, so a configuration is fixed once built.
         */
        public Configuration(Context context, String name, Callback callback) {
            this.context = context;
            this.name = name;
            this.callback = callback;
        }
    }

    interface Factory {
        SupportSqliteOpenHelper create(Configuration configuration);
    }
}
