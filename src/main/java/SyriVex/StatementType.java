/*
 * Names seven statement categories, with OTHER for anything not listed.
 */
package SyriVex;

public enum StatementType {
    SELECT, INSERT, UPDATE, DELETE, EXEC, MERGE, OTHER
}
