package SyriVex;

/**
 * Makes the value of an array parameter.
 */
public class ArrayFactory {

    public static ArrayValue create() {
        // Every call returns a new, empty value.
        return new ArrayValue();
    }
}
