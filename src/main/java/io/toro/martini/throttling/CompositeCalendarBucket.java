/*
 * Charges a request against several calendar buckets at once, so it succeeds only if every rate
 * unit still has room. The constructor validates the distinct rate units and keeps the buckets
 * sorted in reverse of the rate units' natural ordering. getCapacity reads the first bucket in
 * that order and getRemainingTokens reads the last. consume and tryConsume check every bucket
 * before deducting from any of them. A refused request therefore leaves all counts unchanged. A
 * read-write lock guards access; calls that change counts take the write lock.
 */
package io.toro.martini.throttling;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

final class CompositeCalendarBucket implements Bucket {

  private final List<CalendarBucket> tokenBuckets;
  private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

  CompositeCalendarBucket(List<CalendarBucket> tokenBuckets) {
    Objects.requireNonNull(tokenBuckets, "tokenBuckets is null");
    // Collecting into a set collapses duplicate rate units before validation, which receives them
    // in reversed order.
    Set<ChronoRateUnit> rateUnits = tokenBuckets.stream().map(CalendarBucket::getRateUnit).collect(
        Collectors.toSet());
    CalendarInvocationUtils.validate(CalendarInvocationUtils.reverse(rateUnits));
    // we reverse the natural ordering
    this.tokenBuckets = tokenBuckets.stream()
                                   .sorted(Comparator.comparing(CalendarBucket::getRateUnit)
                                                     .reversed())
                                   .collect(Collectors.toList());
  }

  @Override
  public void consume(long numTokens) throws RateLimitException {
    if (numTokens <= 0) {
      throw new IllegalArgumentException("Number of token cannot be lesser or equal to 0");
    }

    // The write lock is needed even for the check pass, because getRemainingTokens triggers a
    // refill that changes bucket state.
    readWriteLock.writeLock().lock();

    try {
      // Let's do a sanity check first
      for (CalendarBucket calendarBucket : tokenBuckets) {
        // getRemainingTokens refills first, so the check sees the current period's count.
        long remainingTokens = calendarBucket.getRemainingTokens();
        ChronoRateUnit chronoRateUnit = calendarBucket.getRateUnit();
        if (remainingTokens == 0) {
          throw new RateLimitException(
              "You have already exceeded the '" + chronoRateUnit.getCapacity()
                  + "' requests allowable '" + chronoRateUnit.getName() + "'.");
        }

        // For example, 2 tokens remaining and 3 requested throws here, before any bucket is
        // charged.
        if (remainingTokens - numTokens < 0) {
          throw new RateLimitException(
              "Token to consume '" + numTokens + "' exceeds the remaining available tokens '"
                  + remainingTokens + "' in '" + chronoRateUnit.getName() + "'");
        }
      }

      // Deduction runs only after every bucket passed the check, all inside the same write lock.
      for (CalendarBucket calendarBucket : tokenBuckets) {
        calendarBucket.consume(numTokens);
      }
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  @Override
  public boolean tryConsume(long numTokens) {
    // We're not dealing with this
    if (numTokens <= 0) {
      return false;
    }

    readWriteLock.writeLock().lock();
    try {
      for (Bucket b : tokenBuckets) {
        // Any bucket lacking room gives false, without telling a drained bucket apart from a
        // too-large request.
        if ((b.getRemainingTokens() - numTokens) < 0) {
          return false;
        }
      }

      for (Bucket b : tokenBuckets) {
        b.consume(numTokens);
      }

      return true;
    } finally {
      readWriteLock.writeLock().unlock();
    }

  }

  @Override
  public long getRemainingTokens() {
    readWriteLock.readLock().lock();
    try {
      // Only the last bucket in the sorted list is reported. On an empty list, get(-1) throws
      // IndexOutOfBoundsException before the null check is reached.
      Bucket bucket = tokenBuckets.get(tokenBuckets.size() - 1);
      if (bucket == null) {
        // should not happen!
        throw new AssertionError("Should not happen");
      }
      return bucket.getRemainingTokens();
    } finally {
      readWriteLock.readLock().unlock();
    }

  }

  @Override
  public void reset() {
    readWriteLock.writeLock().lock();
    try {
      // Every bucket is refilled to capacity; the next refill times are not changed.
      for (Bucket bucket : tokenBuckets) {
        bucket.reset();
      }
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  long getCapacity() {
    readWriteLock.readLock().lock();
    try {
      // Capacity is taken from the first bucket in the reversed order.
      CalendarBucket bucket = tokenBuckets.get(0);
      if (bucket == null) {
        // should not happen!
        throw new AssertionError("Should not happen");
      }
      return bucket.getRateUnit().getCapacity();
    } finally {
      readWriteLock.readLock().unlock();
    }

  }
}
