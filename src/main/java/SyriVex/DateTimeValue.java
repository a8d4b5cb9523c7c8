/*
 * Holds a mutable LocalDateTime that starts either from the current UTC clock or from given
 * fields, and addDays moves it by whole days (negative days move it back).
 */
package SyriVex;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A date and time of day in UTC.
 */
public class DateTimeValue {

    private LocalDateTime value;

    public DateTimeValue() {
        value = LocalDateTime.now(ZoneOffset.UTC);
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second) {
        value = LocalDateTime.of(year, month, day, hour, minute, second);
    }

    public void addDays(int days) {
        value = value.plusDays(days);
    }

    /**
     * 0 for Sunday to 6 for Saturday.
     */
    public int getDayOfWeek() {
        // getValue runs from 1 for Monday to 7 for Sunday, so % 7 turns Sunday into 0 and leaves
        // Monday to Saturday as 1 to 6.
        return value.getDayOfWeek().getValue() % 7;
    }

    public int getYear() {
        return value.getYear();
    }

    public int getMonth() {
        return value.getMonthValue();
    }

    public int getDay() {
        return value.getDayOfMonth();
    }

    LocalDateTime toLocalDateTime() {
        return value;
    }
}
