/*
 * Prints the tryConsume results for each limit until the first refusal, then shows the message
 * that consume throws once the limit is spent. No clock is set on either provider.
 */
package io.toro.martini.throttling;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

/**
 * Builds a calendar and a rolling limit through their providers, and calls each until it refuses.
 */
public final class ThrottlingExample {

  public static void main(String[] args) {
    CalendarInvocationRule calendarRule = new CalendarInvocationRule(Arrays.asList(
        new ChronoRateUnit(ChronoUnit.MINUTES, 3), new ChronoRateUnit(ChronoUnit.HOURS, 5)));
    // With 3 per minute, the calendar run allows three calls unless a minute boundary passes
    // during the run.
    run("Calendar limit, 3 per minute and 5 per hour",
        new InMemoryCalendarRateLimitProvider().create(new ThrottlingRuleMetadata(calendarRule)));

    RollingInvocationRule rollingRule = new RollingInvocationRule(Arrays.asList(
        new DurationRateUnit(Duration.ofSeconds(10), 2),
        new DurationRateUnit(Duration.ofMinutes(1), 3)));
    run("Rolling limit, 2 per 10s and 3 per minute",
        new InMemoryRollingRateLimitProvider().create(new ThrottlingRuleMetadata(rollingRule)));
  }

  private static void run(String title, RateLimitAlgorithm algorithm) {
    System.out.println(title + ", capacity " + algorithm.getCapacity());
    int call = 1;
    boolean allowed;
    // The do-while prints the refused call too, so the last call line reads false.
    do {
      allowed = algorithm.tryConsume();
      System.out.println("call " + call++ + ": tryConsume() = " + allowed);
    } while (allowed);
    // consume runs right after a refusal, so it is expected to throw; if a boundary passes in
    // between, it succeeds and prints nothing.
    try {
      algorithm.consume();
    } catch (RateLimitException e) {
      System.out.println("consume() threw: " + e.getMessage());
    }
  }
}
