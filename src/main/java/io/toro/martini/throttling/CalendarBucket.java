/*
 * Limits tokens per calendar period of a single rate unit. The bucket starts full at the unit's
 * capacity and refills all at once when the clock reaches the next refill time. That time is found
 * by truncating a time to the unit's ChronoUnit through the converter and adding one unit. Every
 * consume, tryConsume and getRemainingTokens call runs refill first, so a period rollover happens
 * only when the bucket is accessed. The class holds no lock of its own and is called under
 * CompositeCalendarBucket's lock.
 */
package io.toro.martini.throttling;

import io.toro.martini.utils.CalendarDateTimeConverter;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

final class CalendarBucket implements Bucket {

  private final Clock clock;
  private final ChronoRateUnit rateUnit;
  private final CalendarDateTimeConverter converter;

  private LocalDateTime nextRefillTime;
  private long remainingTokens;

  private CalendarBucket(ChronoRateUnit rateUnit,
      CalendarDateTimeConverter converter,
      LocalDateTime start,
      Clock clock) {
    this.rateUnit = Objects.requireNonNull(rateUnit, "rateUnit is null");
    this.converter = Objects.requireNonNull(converter, "converter is null");
    // A null clock falls back to the system default zone; the two-argument create relies on this.
    this.clock = (clock == null) ? Clock.systemDefaultZone() : clock;
    if (start == null) {
      start = now();
    }
    // For example, if the converter truncates 10:30 to that day's midnight for DAYS, the first
    // refill is due at the following midnight.
    this.nextRefillTime = getNextRefillTime(start);
    this.remainingTokens = rateUnit.getCapacity();
  }

  @Override
  public void consume(long numTokens) throws RateLimitException {
    if (numTokens <= 0) {
      throw new IllegalArgumentException("Number of token cannot be lesser or equal to 0");
    }

    // Refilling before the checks lets a new period restore full capacity before the request is
    // judged.
    refill();

    // A fully drained bucket gets its own message, separate from a request that is only too large.
    if (remainingTokens == 0) {
      throw new RateLimitException(
          "Total calls [" + rateUnit.getCapacity() + "] already exceeds [" + rateUnit.getName()
              + "] limit of [" + rateUnit.getCapacity() + "]");
    }

    // Check to see if the result is negative or the remaining tokens cannot accommodate the
    // number of tokens to consume
    if (numTokens > remainingTokens || (remainingTokens - numTokens) < 0) {
      // Requests are all-or-nothing: with 3 tokens left and 5 requested, this throws and nothing
      // is deducted.
      throw new RateLimitException(
          "Token to consume [" + numTokens + "] exceeds the remaining available tokens ["
              + remainingTokens + "] in [" + rateUnit.getName() + "]");
    }

    remainingTokens -= numTokens;
  }

  @Override
  public boolean tryConsume(long numTokens) {
    // We're not dealing with this
    if (numTokens <= 0) {
      // Non-positive counts return false here, whereas consume throws IllegalArgumentException for
      // them.
      return false;
    }

    refill();

    if (numTokens > remainingTokens || (remainingTokens - numTokens) < 0) {
      return false;
    }

    remainingTokens -= numTokens;

    return true;
  }

  @Override
  public long getRemainingTokens() {
    refill();
    return remainingTokens;
  }

  @Override
  public void reset() {
    // Only the count is restored; nextRefillTime is left as it is, so the current period still
    // ends when it was due to.
    remainingTokens = rateUnit.getCapacity();
  }

  public ChronoRateUnit getRateUnit() {
    return rateUnit;
  }

  /**
   * Both factories pass a null start, so the first period is always computed from the clock's
   * current time.
   */
  static CalendarBucket create(ChronoRateUnit rateUnit, CalendarDateTimeConverter converter) {
    return new CalendarBucket(rateUnit, converter, null, null);
  }

  static CalendarBucket create(ChronoRateUnit rateUnit,
      CalendarDateTimeConverter converter,
      Clock clock) {
    return new CalendarBucket(rateUnit, converter, null, clock);
  }

  private void refill() {
    if (!refillable()) {
      // We're not yet good to refill we just skip.
      return;
    }

    // The next refill time is computed from now, not from the old refill time, so idle periods do
    // not stack up. After several idle days, only the end of the current period is scheduled.
    reset();

    // We're good to refill, let's calculate the next refill time
    nextRefillTime = getNextRefillTime(now());
  }

  private boolean refillable() {
    Duration difference = Duration.between(now(), nextRefillTime);
    // The bucket is refillable once now is at or past nextRefillTime.
    return difference.isZero() || difference.isNegative();
  }

  private LocalDateTime getNextRefillTime(LocalDateTime dateTime) {
    ChronoUnit chronoUnit = rateUnit.getUnit();
    return this.converter.truncate(dateTime, chronoUnit).plus(1, chronoUnit);
  }

  private LocalDateTime now() {
    // The local date-time is read in the clock's zone, so a fixed Clock makes refill times
    // deterministic.
    return LocalDateTime.now(clock);
  }
}
