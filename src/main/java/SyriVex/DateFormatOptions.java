/*
 * Holds how dates become text and formats them. Settings change only through setters, which refuse
 * while the object is frozen. format reads a DateTimeValue's local date-time as UTC and writes it
 * in the chosen zone with its offset.
 */
package SyriVex;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * How dates are written as text: in UTC when ConvertDateTimeToGmt is set, else in the local time
 * zone, with the offset. DEFAULT is frozen: change a clone.
 */
public class DateFormatOptions implements Cloneable {

    /**
     * DEFAULT is built frozen, and clone copies the flag, so a clone of DEFAULT needs
     * setFrozen(false) before its setters work.
     */
    public static final DateFormatOptions DEFAULT = new DateFormatOptions(true);

    private boolean frozen;
    private Locale locale = Locale.ROOT;
    private boolean replaceInvalidDatesWithNull;
    private boolean convertDateTimeToGmt;

    /**
     * Private, so apart from DEFAULT every instance comes from clone.
     */
    private DateFormatOptions(boolean frozen) {
        this.frozen = frozen;
    }

    @Override
    public DateFormatOptions clone() {
        try {
            return (DateFormatOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void setLocale(Locale locale) {
        checkFrozen();
        this.locale = locale;
    }

    public void setReplaceInvalidDatesWithNull(boolean replace) {
        checkFrozen();
        this.replaceInvalidDatesWithNull = replace;
    }

    public void setConvertDateTimeToGmt(boolean convert) {
        checkFrozen();
        this.convertDateTimeToGmt = convert;
    }

    private void checkFrozen() {
        if (frozen) {
            throw new IllegalStateException("The date format options are frozen.");
        }
    }

    public String format(DateTimeValue value) {
        // A stored 12:00 shows as 14:00+02:00 in a UTC+2 local zone, and as 12:00Z when converting
        // to GMT, since XXX writes Z for a zero offset.
        ZoneId zone = convertDateTimeToGmt ? ZoneOffset.UTC : ZoneId.systemDefault();
        return value.toLocalDateTime().atOffset(ZoneOffset.UTC).atZoneSameInstant(zone)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", locale));
    }
}
