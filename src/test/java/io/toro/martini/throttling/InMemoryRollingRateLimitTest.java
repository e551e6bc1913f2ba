/*
 * Checks the rolling provider with two limits, 2 per 10 seconds and 3 per minute, where each spent
 * token returns one full interval after its use. Every limit gets a new provider, and the clock
 * starts at 10:00:00.
 */
package io.toro.martini.throttling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;

public class InMemoryRollingRateLimitTest {

  private final TestClock clock = new TestClock("2026-12-15T10:00:00");

  private RateLimitAlgorithm create(DurationRateUnit... units) {
    InMemoryRollingRateLimitProvider provider = new InMemoryRollingRateLimitProvider();
    provider.setClock(clock);
    return provider.create(new ThrottlingRuleMetadata(new RollingInvocationRule(
        Arrays.asList(units))));
  }

  private RateLimitAlgorithm twoPerTenSecondsAndThreePerMinute() {
    return create(new DurationRateUnit(Duration.ofSeconds(10), 2),
        new DurationRateUnit(Duration.ofMinutes(1), 3));
  }

  @Test
  public void tokensComeBackOneIntervalAfterTheirUse() {
    RateLimitAlgorithm limit = twoPerTenSecondsAndThreePerMinute();
    // The capacity is the minute's 3.
    assertEquals(3, limit.getCapacity());
    assertTrue(limit.tryConsume());
    limit.consume();
    // Both 10-second tokens were spent at 10:00:00, and they return only at 10:00:10.
    clock.set("2026-12-15T10:00:09");
    assertFalse(limit.tryConsume());
    assertThrows(RateLimitException.class, limit::consume);

    clock.set("2026-12-15T10:00:10");
    // At 10:00:10 the 10-second tokens are back, but the minute has only its third token left, so
    // one call passes and the next fails.
    assertTrue(limit.tryConsume());
    assertFalse(limit.tryConsume());
    clock.set("2026-12-15T10:01:00");
    // At 10:01:00 the two tokens spent at 10:00:00 return to the minute, and the 10-second limit
    // is full again.
    assertTrue(limit.tryConsume(2));
  }

  @Test
  public void overCapacityAndNonPositiveCountsAreRefused() {
    RateLimitAlgorithm limit = twoPerTenSecondsAndThreePerMinute();
    // 4 exceeds the minute's capacity of 3, so this request can never succeed.
    assertFalse(limit.tryConsume(4));
    assertThrows(RateLimitException.class, () -> limit.consume(4));
    // A negative count throws IllegalArgumentException rather than RateLimitException.
    assertThrows(IllegalArgumentException.class, () -> limit.consume(-1));
  }

  @Test
  public void aCallIsChargedToEveryLimitOrToNone() {
    RateLimitAlgorithm limit = twoPerTenSecondsAndThreePerMinute();
    limit.consume();
    // After one call the 10-second limit has 1 token left, so a request for 2 fails in full.
    assertFalse(limit.tryConsume(2));
    assertThrows(RateLimitException.class, () -> limit.consume(2));
    clock.set("2026-12-15T10:00:10");
    // The refused calls took nothing from the minute: 2 of its 3 are left.
    assertTrue(limit.tryConsume(2));
  }

  @Test
  public void rulesAreValidated() {
    assertThrows(IllegalArgumentException.class,
        () -> create(new DurationRateUnit(Duration.ofSeconds(10), 5),
            new DurationRateUnit(Duration.ofMinutes(1), 3)));
    // Two intervals of equal length are refused even when their capacities are equal.
    assertThrows(IllegalArgumentException.class,
        () -> create(new DurationRateUnit(Duration.ofSeconds(10), 2),
            new DurationRateUnit(Duration.ofSeconds(10), 2)));
  }

  @Test
  public void resetLimitRestoresTheFullBudget() {
    RateLimitAlgorithm limit = twoPerTenSecondsAndThreePerMinute();
    assertTrue(limit.tryConsume(2));
    clock.set("2026-12-15T10:00:10");
    assertTrue(limit.tryConsume());
    limit.resetLimit();
    // Without the reset the minute would be empty here; resetLimit restores both limits.
    assertTrue(limit.tryConsume(2));
  }
}
