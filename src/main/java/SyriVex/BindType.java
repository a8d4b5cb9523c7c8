package SyriVex;

/**
 * How parameter values are bound into a statement: as typed values, or as text.
 */
public enum BindType {
    /**
     * Only two binding modes, so a switch over BindType needs just these cases.
     */
    TYPED, TEXT
}
