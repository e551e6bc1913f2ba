/*
 * Pairs a calendar ChronoUnit with a call capacity. compareTo orders units by the unit's Duration,
 * so the utils can sort them longest first. equals and hashCode compare both the unit and the
 * capacity.
 */
package io.toro.martini.throttling;

import java.time.temporal.ChronoUnit;
import java.util.Objects;

/**
 * A calendar limit: capacity calls per unit. Ordered by the unit's length, shortest first.
 */
public final class ChronoRateUnit implements Comparable<ChronoRateUnit> {

  private final ChronoUnit unit;
  private final long capacity;

  public ChronoRateUnit(ChronoUnit unit, long capacity) {
    this.unit = Objects.requireNonNull(unit, "unit is null");
    // Capacity is not range-checked here.
    this.capacity = capacity;
  }

  public ChronoUnit getUnit() {
    return unit;
  }

  public long getCapacity() {
    return capacity;
  }

  public String getName() {
    return unit.toString();
  }

  @Override
  public int compareTo(ChronoRateUnit other) {
    // MONTHS and YEARS compare by their estimated durations, which still order DAYS < WEEKS <
    // MONTHS < YEARS.
    return unit.getDuration().compareTo(other.unit.getDuration());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ChronoRateUnit)) {
      return false;
    }
    ChronoRateUnit that = (ChronoRateUnit) o;
    return unit == that.unit && capacity == that.capacity;
  }

  @Override
  public int hashCode() {
    return Objects.hash(unit, capacity);
  }
}
