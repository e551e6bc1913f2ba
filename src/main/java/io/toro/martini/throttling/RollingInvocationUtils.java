/*
 * Passes DurationRateUnit lists to the generic CalendarInvocationUtils forms, so rolling rules
 * follow the same longest-first order and capacity rule as calendar rules.
 */
package io.toro.martini.throttling;

import java.util.Collection;
import java.util.List;

/**
 * The calendar limiter's ordering and checks, applied to rolling intervals.
 */
final class RollingInvocationUtils {

  private RollingInvocationUtils() {
  }

  static List<DurationRateUnit> reverse(Collection<DurationRateUnit> units) {
    return CalendarInvocationUtils.reverse(units);
  }

  static void validate(List<DurationRateUnit> units) {
    CalendarInvocationUtils.validate(units, DurationRateUnit::getCapacity);
  }
}
