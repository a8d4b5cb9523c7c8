/*
 * Join kinds a JoinVisitor matches; EquiInnerJoin is the only one.
 */
package SyriVex;

public enum JoinKind {
    EquiInnerJoin
}
