/*
 * Builds a calendar-based in-memory algorithm for each throttling rule. The converter is made from
 * the configured first day of week and the algorithm uses the configured clock.
 */
package io.toro.martini.throttling;

import io.toro.martini.utils.CalendarDateTimeConverter;

import java.time.Clock;
import java.time.DayOfWeek;

final class InMemoryCalendarRateLimitProvider implements RateLimitProvider {

  private DayOfWeek firstDayOfWeek;
  private Clock clock = Clock.systemDefaultZone();

  public InMemoryCalendarRateLimitProvider() {
  }

  @Override
  public RateLimitAlgorithm create(ThrottlingRuleMetadata metadata) {
    // A rule that is not a CalendarInvocationRule fails here with ClassCastException.
    CalendarInvocationRule invocationRule = (CalendarInvocationRule) metadata.getInvocationRule();
    return new InMemoryCalendarRateLimitAlgorithm(invocationRule.getUnits(),
        CalendarDateTimeConverter.create(firstDayOfWeek), clock);
  }

  public void setFirstDayOfWeek(DayOfWeek firstDayOfWeek) {
    this.firstDayOfWeek = firstDayOfWeek;
  }

  @Override
  public void setClock(Clock clock) {
    // A null clock is ignored and the previous clock is kept.
    if (clock != null) {
      this.clock = clock;
    }
  }
}
