/*
 * Maps a date time to the start of its calendar period. Weeks start on the configured day, months
 * and years start on their first day, and every other unit uses plain truncation.
 */
package io.toro.martini.utils;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

/**
 * Truncates a date time to the start of the calendar period of a unit.
 */
public final class CalendarDateTimeConverter {

  private final DayOfWeek firstDayOfWeek;

  private CalendarDateTimeConverter(DayOfWeek firstDayOfWeek) {
    this.firstDayOfWeek = firstDayOfWeek;
  }

  /**
   * A null first day of week means Monday.
   */
  public static CalendarDateTimeConverter create(DayOfWeek firstDayOfWeek) {
    return new CalendarDateTimeConverter(
        (firstDayOfWeek == null) ? DayOfWeek.MONDAY : firstDayOfWeek);
  }

  public LocalDateTime truncate(LocalDateTime dateTime, ChronoUnit unit) {
    switch (unit) {
      case WEEKS:
        // Truncates to midnight first, then steps back to the week start: Tuesday 2026-12-15T10:37
        // with Wednesday as first day gives 2026-12-09T00:00.
        return dateTime.truncatedTo(ChronoUnit.DAYS)
                       .with(TemporalAdjusters.previousOrSame(firstDayOfWeek));
      case MONTHS:
        return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
      case YEARS:
        return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
      default:
        // LocalDateTime.truncatedTo rejects units longer than DAYS, which is why weeks, months and
        // years take the branches above.
        return dateTime.truncatedTo(unit);
    }
  }
}
