/*
 * Adds statement execution to the binding wrapper. It keeps its own SQLiteStatement reference
 * because the superclass stores the object only as an SQLiteProgram.
 */
package db.sqlite;

import android.database.sqlite.SQLiteStatement;

import data.local.db.SupportSqliteStatement;

class FrameworkSqliteStatement extends FrameworkSqliteProgram implements SupportSqliteStatement {
    private final SQLiteStatement statement;

    FrameworkSqliteStatement(SQLiteStatement delegate) {
        super(delegate);
        statement = delegate;
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        // Returns the row ID of the new row, or -1 if the insert failed.
        return statement.executeInsert();
    }
}
