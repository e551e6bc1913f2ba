/*
 * Pairs a rolling refill interval with a call capacity. compareTo orders units by interval so
 * RollingInvocationUtils can sort them longest first. No equals is defined, so two units with
 * equal fields stay distinct objects.
 */
package io.toro.martini.throttling;

import java.time.Duration;
import java.util.Objects;

/**
 * A rolling limit: capacity calls within any refill interval. Ordered by the interval's length,
 * shortest first.
 */
public final class DurationRateUnit implements Comparable<DurationRateUnit> {

  private final Duration refillInterval;
  private final long capacity;

  public DurationRateUnit(Duration refillInterval, long capacity) {
    this.refillInterval = Objects.requireNonNull(refillInterval, "refillInterval is null");
    this.capacity = capacity;
  }

  public Duration getRefillInterval() {
    return refillInterval;
  }

  public long getCapacity() {
    return capacity;
  }

  public String getName() {
    // PT10S reads as 10s
    return refillInterval.toString().substring(2).toLowerCase();
  }

  @Override
  public int compareTo(DurationRateUnit other) {
    return refillInterval.compareTo(other.refillInterval);
  }
}
