package SyriVex;

/**
 * A filter node with its condition; the parser makes none (a WHERE stays the statement's condition).
 */
public interface FilterNode extends NodeCursor {
}
