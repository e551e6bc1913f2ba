/*
 * Holds the rolling rate units of one rule; a provider casts the InvocationRule to this type and
 * reads them through getUnits.
 */
package io.toro.martini.throttling;

import java.util.Collection;
import java.util.Objects;

public final class RollingInvocationRule implements InvocationRule {

  private final Collection<DurationRateUnit> units;

  public RollingInvocationRule(Collection<DurationRateUnit> units) {
    this.units = Objects.requireNonNull(units, "units is null");
  }

  public Collection<DurationRateUnit> getUnits() {
    return units;
  }
}
