/*
 * Holds the calendar rate units of one rule; a provider casts the InvocationRule to this type and
 * reads them through getUnits.
 */
package io.toro.martini.throttling;

import java.util.Collection;
import java.util.Objects;

public final class CalendarInvocationRule implements InvocationRule {

  private final Collection<ChronoRateUnit> units;

  public CalendarInvocationRule(Collection<ChronoRateUnit> units) {
    this.units = Objects.requireNonNull(units, "units is null");
  }

  public Collection<ChronoRateUnit> getUnits() {
    return units;
  }
}
