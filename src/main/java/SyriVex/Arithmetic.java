/*
 * Only the first operand chooses the kind of result: a BigDecimal first value turns the second
 * into a decimal through NumericValue.toDecimal, and any other first value turns both into
 * doubles.
 */
package SyriVex;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Sums and quotients that keep the kind of their first value: BigDecimal, else double.
 */
public class Arithmetic {

    public static NumericValue add(NumericValue a, NumericValue b) {
        if (a.getValue() instanceof BigDecimal) {
            return new NumericValue(NumericValue.toDecimal(a.getValue()).add(NumericValue.toDecimal(b.getValue())));
        }
        return new NumericValue(a.getValue().doubleValue() + b.getValue().doubleValue());
    }

    public static NumericValue divide(NumericValue a, long divisor) {
        if (a.getValue() instanceof BigDecimal) {
            // DECIMAL64 rounds to 16 significant digits, so 1 divided by 3 gives
            // 0.3333333333333333 instead of throwing for an endless quotient.
            return new NumericValue(((BigDecimal) a.getValue()).divide(BigDecimal.valueOf(divisor), MathContext.DECIMAL64));
        }
        return new NumericValue(a.getValue().doubleValue() / divisor);
    }
}
