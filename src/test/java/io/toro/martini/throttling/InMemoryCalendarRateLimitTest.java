/*
 * Checks the calendar provider against a settable clock. It covers refills at minute, hour, week
 * and month boundaries, all-or-nothing charging across units, refusal of non-positive counts and
 * invalid rules, and resetLimit. Each test starts at 2026-12-15T10:37:20 and moves the clock
 * forward with set.
 */
package io.toro.martini.throttling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import org.junit.Test;

public class InMemoryCalendarRateLimitTest {

  /**
   * JUnit builds a new instance per test method, so every test starts from this time with a new
   * provider.
   */
  private final TestClock clock = new TestClock("2026-12-15T10:37:20");
  private final InMemoryCalendarRateLimitProvider provider = new InMemoryCalendarRateLimitProvider();

  private RateLimitAlgorithm create(ChronoRateUnit... units) {
    // The clock is set before each create so the limit reads the test's time.
    provider.setClock(clock);
    return provider.create(new ThrottlingRuleMetadata(new CalendarInvocationRule(
        Arrays.asList(units))));
  }

  private static ChronoRateUnit unit(ChronoUnit unit, long capacity) {
    return new ChronoRateUnit(unit, capacity);
  }

  @Test
  public void limitsRefillAtTheBoundariesOfTheirUnits() {
    RateLimitAlgorithm limit = create(unit(ChronoUnit.MINUTES, 3), unit(ChronoUnit.HOURS, 5));
    // Expects the hour's 5, not the minute's 3, as the capacity.
    assertEquals(5, limit.getCapacity());
    assertTrue(limit.tryConsume());
    assertTrue(limit.tryConsume());
    assertTrue(limit.tryConsume());
    // The fourth call within minute 10:37 is refused: the minute's 3 tokens are spent, though the
    // hour still has 2.
    assertFalse(limit.tryConsume());
    assertThrows(RateLimitException.class, limit::consume);

    // At 10:38:00 the minute refills, and the next two calls spend the hour's last 2 of 5.
    clock.set("2026-12-15T10:38:00");
    assertTrue(limit.tryConsume());
    limit.consume();
    assertFalse(limit.tryConsume());
    clock.set("2026-12-15T10:59:59");
    // This is still within hour 10, so the hour's empty budget blocks the call even in a fresh
    // minute.
    assertThrows(RateLimitException.class, limit::consume);
    clock.set("2026-12-15T11:00:00");
    // 11:00:00 starts a new hour and a new minute, so both refill.
    assertTrue(limit.tryConsume());
  }

  @Test
  public void weekStartsOnTheChosenDayOrMonday() {
    // 2026-12-15 is a Tuesday.
    RateLimitAlgorithm fromMonday = create(unit(ChronoUnit.WEEKS, 1));
    // The first day is changed only after fromMonday is created; the test expects fromMonday to
    // keep the Monday default.
    provider.setFirstDayOfWeek(DayOfWeek.WEDNESDAY);
    RateLimitAlgorithm fromWednesday = create(unit(ChronoUnit.WEEKS, 1));
    assertTrue(fromMonday.tryConsume());
    assertTrue(fromWednesday.tryConsume());

    clock.set("2026-12-15T23:59:59");
    // The Wednesday week began on 2026-12-09, so the last second of Tuesday still falls in it.
    assertFalse(fromWednesday.tryConsume());
    clock.set("2026-12-16T00:00:00");
    assertTrue(fromWednesday.tryConsume());
    clock.set("2026-12-20T23:59:59");
    // The Monday week runs from the 14th to the 20th, so it refills only at the 21st, 00:00.
    assertFalse(fromMonday.tryConsume());
    clock.set("2026-12-21T00:00:00");
    assertTrue(fromMonday.tryConsume());
  }

  @Test
  public void monthRefillsOnTheFirstOfTheNextMonth() {
    RateLimitAlgorithm limit = create(unit(ChronoUnit.MONTHS, 1));
    assertTrue(limit.tryConsume());
    // The last second of December still belongs to the month of the first call.
    clock.set("2026-12-31T23:59:59");
    assertFalse(limit.tryConsume());
    clock.set("2027-01-01T00:00:00");
    assertTrue(limit.tryConsume());
  }

  @Test
  public void aCallIsChargedToEveryLimitOrToNone() {
    RateLimitAlgorithm limit = create(unit(ChronoUnit.MINUTES, 3), unit(ChronoUnit.HOURS, 5));
    // Two tokens leave the minute with 1 and the hour with 3.
    assertTrue(limit.tryConsume(2));
    // The minute cannot cover 2, so nothing is taken from the hour either.
    assertFalse(limit.tryConsume(2));
    assertThrows(RateLimitException.class, () -> limit.consume(2));
    clock.set("2026-12-15T10:38:00");
    // The refused calls took nothing from the hour: 3 of its 5 are left.
    assertTrue(limit.tryConsume(3));
  }

  @Test
  public void nonPositiveTokenCountsAreRefused() {
    RateLimitAlgorithm limit = create(unit(ChronoUnit.MINUTES, 3));
    // Zero is refused without throwing here, while consume(0) throws IllegalArgumentException
    // rather than RateLimitException.
    assertFalse(limit.tryConsume(0));
    assertThrows(IllegalArgumentException.class, () -> limit.consume(0));
  }

  @Test
  public void rulesAreValidated() {
    // 5 per minute exceeds 3 per hour, so create throws.
    assertThrows(IllegalArgumentException.class,
        () -> create(unit(ChronoUnit.MINUTES, 5), unit(ChronoUnit.HOURS, 3)));
    // The same unit length with different capacities is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> create(unit(ChronoUnit.MINUTES, 3), unit(ChronoUnit.MINUTES, 4)));
    // Expects identical units to be accepted.
    create(unit(ChronoUnit.MINUTES, 3), unit(ChronoUnit.MINUTES, 3));
    // Equal capacities on different units pass, since only a shorter unit with a larger capacity
    // is refused.
    create(unit(ChronoUnit.MINUTES, 3), unit(ChronoUnit.HOURS, 3));
  }

  @Test
  public void resetLimitRestoresEveryLimit() {
    RateLimitAlgorithm limit = create(unit(ChronoUnit.MINUTES, 3), unit(ChronoUnit.HOURS, 5));
    assertTrue(limit.tryConsume(3));
    // The reset refills both units mid-minute, so 3 more fit at once; the hour then has 2 left,
    // which the refilled minute at 10:38 can spend.
    limit.resetLimit();
    assertTrue(limit.tryConsume(3));
    clock.set("2026-12-15T10:38:00");
    assertTrue(limit.tryConsume(2));
  }
}
