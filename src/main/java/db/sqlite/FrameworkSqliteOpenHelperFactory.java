/*
 * Creates each SupportSqliteOpenHelper as a FrameworkSqliteOpenHelper built from the
 * configuration's context, database name and callback.
 */
package db.sqlite;

import data.local.db.SupportSqliteOpenHelper;

public final class FrameworkSqliteOpenHelperFactory implements SupportSqliteOpenHelper.Factory {

    @Override
    public SupportSqliteOpenHelper create(SupportSqliteOpenHelper.Configuration configuration) {
        return new FrameworkSqliteOpenHelper(configuration.context, configuration.name,
                configuration.callback);
    }
}
