/*
 * The kind a database definition records; TDS is its only value.
 */
package SyriVex;

enum DatabaseType
{
    TDS
}
