/*
 * A java.util.Date whose format builds a new SimpleDateFormat from the pattern on each call.
 */
package SyriVex;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date and time value.
 */
public class DateValue extends Date {

    public DateValue(long time) {
        super(time);
    }

    public String format(String pattern) {
        return new SimpleDateFormat(pattern).format(this);
    }
}
