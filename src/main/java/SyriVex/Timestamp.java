/*
 * Holds an Instant read from PostgreSQL timestamp text; shift changes it in place, and compareTo
 * orders by that instant.
 */
package SyriVex;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;

/**
 * A point in time, read from PostgreSQL's text form ("2024-05-01 10:00:00.123+00"; without an
 * offset it is local time), that can be shifted by minutes.
 */
class Timestamp implements Comparable<Timestamp>
{
  private Instant instant;

  private Timestamp(Instant instant)
  {
    this.instant = instant;
  }

  public static Timestamp now()
  {
    return new Timestamp(Instant.now());
  }

  public static Timestamp parse(String text)
  {
    String iso = text.trim().replace(' ', 'T');
    // An offset of hours only gets ":00" appended, so "...10:00:00+00" becomes
    // "...10:00:00+00:00".
    if (iso.matches(".*[+-]\\d\\d"))
    {
      iso += ":00";
    }
    if (iso.matches(".*([+-]\\d\\d:\\d\\d|Z)"))
    {
      return new Timestamp(OffsetDateTime.parse(iso).toInstant());
    }
    // With no offset the text is read as local time in the system default zone.
    return new Timestamp(LocalDateTime.parse(iso).atZone(ZoneId.systemDefault()).toInstant());
  }

  public void shift(int minutes)
  {
    // Multiplying by 60L keeps large shifts from overflowing int; a negative count moves the time
    // earlier.
    instant = instant.plusSeconds(minutes * 60L);
  }

  public java.sql.Timestamp toSqlTimestamp()
  {
    return java.sql.Timestamp.from(instant);
  }

  @Override
  public int compareTo(Timestamp other)
  {
    return instant.compareTo(other.instant);
  }
}
