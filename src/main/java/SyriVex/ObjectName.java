package SyriVex;

/**
 * The kind of object a name refers to.
 */
public enum ObjectName {
    TABLE, PROCEDURE
}
