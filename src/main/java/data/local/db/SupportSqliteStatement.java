/*
 * The executable form of a program, run after its parameters are bound.
 */
package data.local.db;

public interface SupportSqliteStatement extends SupportSqliteProgram {
    int executeUpdateDelete();

    long executeInsert();
}
