/*
 * Implements SupportSqliteProgram by passing close and each argument binding straight to a wrapped
 * Android SQLiteProgram, with no checks or conversions of its own.
 */
package db.sqlite;

import android.database.sqlite.SQLiteProgram;

import data.local.db.SupportSqliteProgram;

class FrameworkSqliteProgram implements SupportSqliteProgram {
    private final SQLiteProgram program;

    FrameworkSqliteProgram(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void close() {
        program.close();
    }

    @Override
    public void bindNull(int index) {
        // Indices follow SQLite's placeholder numbering, which starts at 1 for the first
        // placeholder in the statement.
        program.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }
}
