package SyriVex;

import java.math.BigDecimal;

/**
 * A number of a computation, ordered by its value.
 */
public class NumericValue implements Comparable<NumericValue> {

    private final Number value;

    public NumericValue(Number value) {
        this.value = value;
    }

    public Number getValue() {
        return value;
    }

    @Override
    public int compareTo(NumericValue other) {
        return toDecimal(value).compareTo(toDecimal(other.value));
    }

    static BigDecimal toDecimal(Number n) {
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }
}
