/*
 * The join types a JoinConditionNode joins its two sides with.
 */
package SyriVex;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
