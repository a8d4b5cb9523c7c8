package SyriVex;

public class NumericConstant extends NumericValue {

    public NumericConstant(Number value) {
        super(value);
    }
}
