/*
 * Adapts a composite of calendar buckets to the rate-limit algorithm API. It builds one
 * CalendarBucket per rate unit, and all of them share the same converter and clock. The
 * no-argument consume and tryConsume charge a single token. Every call delegates to the composite,
 * which does the locking.
 */
package io.toro.martini.throttling;

import io.toro.martini.utils.CalendarDateTimeConverter;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

final class InMemoryCalendarRateLimitAlgorithm implements RateLimitAlgorithm {

  private final CompositeCalendarBucket bucket;
  private final long capacity;

  InMemoryCalendarRateLimitAlgorithm(Collection<ChronoRateUnit> chronoRateUnits,
      CalendarDateTimeConverter calendarDateTimeConverter,
      Clock clock) {
    Objects.requireNonNull(calendarDateTimeConverter, "calendarDateTimeConverter is null");
    Objects.requireNonNull(clock, "clock is null");

    List<CalendarBucket> buckets = new ArrayList<>();

    // The ascending sort here does not fix the final order, because the composite re-sorts in
    // reverse; a null collection throws NullPointerException at stream().
    chronoRateUnits.stream().sorted().forEach(rateUnit ->
        buckets.add(CalendarBucket.create(rateUnit, calendarDateTimeConverter, clock)));

    this.bucket = new CompositeCalendarBucket(buckets);
    // Capacity is read once here and cached; later resets or refills do not change it.
    this.capacity = this.bucket.getCapacity();
  }

  @Override
  public long getCapacity() {
    return capacity;
  }

  @Override
  public long getCurrentAvailableToken() {
    return bucket.getRemainingTokens();
  }

  @Override
  public boolean tryConsume() {
    return tryConsume(1L);
  }

  @Override
  public boolean tryConsume(long numTokens) {
    return bucket.tryConsume(numTokens);
  }

  @Override
  public void consume(long numTokens) throws RateLimitException {
    bucket.consume(numTokens);
  }

  @Override
  public void consume() throws RateLimitException {
    consume(1L);
  }

  @Override
  public void resetLimit() {
    bucket.reset();
  }
}
