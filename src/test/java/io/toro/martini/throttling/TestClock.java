/*
 * Lets tests fix and move the time that limits read. set parses an ISO local date time as UTC, and
 * instant returns that value until the next set.
 */
package io.toro.martini.throttling;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * A UTC clock that a test sets to a local date time, such as 2026-12-15T10:37:20.
 */
final class TestClock extends Clock {

  private Instant instant;

  TestClock(String dateTime) {
    set(dateTime);
  }

  void set(String dateTime) {
    instant = LocalDateTime.parse(dateTime).toInstant(ZoneOffset.UTC);
  }

  @Override
  public ZoneId getZone() {
    return ZoneOffset.UTC;
  }

  @Override
  public Clock withZone(ZoneId zone) {
    // Changing the zone is unsupported, so the clock can only be used in UTC as given.
    throw new UnsupportedOperationException();
  }

  @Override
  public Instant instant() {
    return instant;
  }
}
