package SyriVex;

/**
 * The kinds of values the engine handles.
 */
public enum DataType {
    NULL, STRING, NUMBER, BOOLEAN, DATETIME;

    /**
     * Every constant is its own kind.
     */
    public DataType getKind() {
        return this;
    }
}
