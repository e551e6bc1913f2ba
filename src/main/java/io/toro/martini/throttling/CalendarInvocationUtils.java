/*
 * Sorts a rule's units longest first and rejects a sorted list in which a unit is not strictly
 * shorter than its predecessor or allows more calls than it. validate relies on the order that
 * reverse produces, so an ascending pair throws at once.
 */
package io.toro.martini.throttling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * Orders and checks the rate units of a rule. The generic forms serve RollingInvocationUtils too.
 */
final class CalendarInvocationUtils {

  private CalendarInvocationUtils() {
  }

  /**
   * Returns a new list in reverse natural order, the longest unit first.
   */
  static <T extends Comparable<T>> List<T> reverse(Collection<T> units) {
    // Copies the units first so that sorting never reorders the caller's collection.
    List<T> reversed = new ArrayList<>(units);
    reversed.sort(Comparator.reverseOrder());
    return reversed;
  }

  static void validate(List<ChronoRateUnit> units) {
    validate(units, ChronoRateUnit::getCapacity);
  }

  /**
   * Each unit of the longest-first list must be shorter than the one before it and allow no more
   * calls than it.
   */
  static <T extends Comparable<T>> void validate(List<T> units, ToLongFunction<T> capacity) {
    // Starts at 1 so each unit is checked against the one before it; a list of zero or one unit
    // passes unchecked.
    for (int i = 1; i < units.size(); i++) {
      T longer = units.get(i - 1);
      T unit = units.get(i);
      // Equal lengths throw too, so MINUTES with 3 and MINUTES with 4 are refused.
      if (unit.compareTo(longer) >= 0) {
        throw new IllegalArgumentException("Rate units of a rule must differ in length");
      }
      // A capacity equal to the longer unit's is allowed: 3 per minute with 3 per hour passes,
      // while 5 per minute with 3 per hour throws.
      if (capacity.applyAsLong(unit) > capacity.applyAsLong(longer)) {
        throw new IllegalArgumentException("Capacity [" + capacity.applyAsLong(unit)
            + "] exceeds the capacity [" + capacity.applyAsLong(longer) + "] of a longer unit");
      }
    }
  }
}
