/*
 * Declares the kinds of filter; its single constant is ConcatFlatten.
 */
package SyriVex;

public enum FilterKind {
    ConcatFlatten
}
