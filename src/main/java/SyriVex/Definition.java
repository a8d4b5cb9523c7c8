package SyriVex;

/**
 * The kind of a definition added to the catalog.
 */
enum Definition
{
    Table,
    View,
    Procedure
}
