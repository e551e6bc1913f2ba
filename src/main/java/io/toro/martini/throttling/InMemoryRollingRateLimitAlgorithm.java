/*
 * Enforces sliding-window limits: each duration rate unit gets a TokenBucket whose spent tokens
 * come back one refill interval after they were used. Each consumption records a Token holding its
 * count and return time. getCurrentAvailableTokensCount credits back, oldest first, every token
 * whose return time has passed. Requests are all-or-nothing: under this object's monitor, every
 * bucket is checked against one timestamp and only then charged. Bucket order comes from
 * RollingInvocationUtils.reverse; getCapacity reads the first bucket and getCurrentAvailableToken
 * the last.
 */
package io.toro.martini.throttling;

import com.google.common.annotations.VisibleForTesting;

import java.time.Clock;
import java.time.Duration;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

final class InMemoryRollingRateLimitAlgorithm implements RateLimitAlgorithm {
  private final Deque<TokenBucket> tokenBuckets = new LinkedList<>();
  private final Clock clock;

  InMemoryRollingRateLimitAlgorithm(Collection<DurationRateUnit> durationRateUnits) {
    this(durationRateUnits, Clock.systemDefaultZone());
  }

  InMemoryRollingRateLimitAlgorithm(Collection<DurationRateUnit> durationRateUnits, Clock clock) {
    this.clock = Objects.requireNonNull(clock, "clock is null");
    // Units are reversed and validated before any bucket is built, and the buckets keep that
    // order.
    List<DurationRateUnit> rules = RollingInvocationUtils.reverse(durationRateUnits);
    RollingInvocationUtils.validate(rules);
    rules.forEach(unit -> tokenBuckets.add(new TokenBucket(unit)));
  }

  @VisibleForTesting
  List<DurationRateUnit> getRules() {
    return tokenBuckets.stream().map(b -> b.durationRateUnit)
                       .collect(Collectors.toCollection(LinkedList::new));
  }

  public long getCapacity() {
    // getFirst on an empty deque would throw NoSuchElementException.
    return tokenBuckets.getFirst().durationRateUnit.getCapacity();
  }

  @Override
  public long getCurrentAvailableToken() {
    // Expired tokens are credited back as of the clock's current millis before the count is
    // returned.
    return tokenBuckets.getLast().getCurrentAvailableTokensCount(clock.millis());
  }

  @Override
  public boolean tryConsume() {
    return tryConsume(1);
  }

  @Override
  public boolean tryConsume(long tokenCount) {
    // A non-positive request, or one above the first bucket's capacity, is rejected before the
    // monitor is taken.
    if (tokenCount > getCapacity() || tokenCount <= 0) {
      return false;
    }
    synchronized (this) {
      // One timestamp is used for every bucket, so all are judged at the same instant and their
      // tokens share return times.
      long timestampMs = clock.millis();
      for (TokenBucket tokenBucket : tokenBuckets) {
        if (!tokenBucket.checkTryConsume(tokenCount, timestampMs)) {
          return false;
        }
      }
      for (TokenBucket tokenBucket : tokenBuckets) {
        tokenBucket.consumeTokens(tokenCount, timestampMs);
      }
      return true;
    }
  }

  @Override
  public void consume(long tokenCount) throws RateLimitException {
    if (tokenCount <= 0) {
      throw new IllegalArgumentException(
          "Number of token '" + tokenCount + "' cannot be lesser or equal to 0");
    }
    // A request too large to ever fit throws RateLimitException, unlike a non-positive count,
    // which throws IllegalArgumentException.
    if (tokenCount > getCapacity()) {
      throw new RateLimitException(
          "Number of token '" + tokenCount + "' exceeds maximum capacity '" + getCapacity() + "'");
    }
    synchronized (this) {
      long timestampMs = clock.millis();
      // Let's do a sanity check first
      for (TokenBucket tokenBucket : tokenBuckets) {
        // The first failing bucket throws before any deduction, so no bucket is left partly
        // charged.
        tokenBucket.checkConsume(tokenCount, timestampMs);
      }
      for (TokenBucket tokenBucket : tokenBuckets) {
        tokenBucket.consumeTokens(tokenCount, timestampMs);
      }
    }
  }

  @Override
  public void consume() throws RateLimitException {
    consume(1L);
  }

  @Override
  public void resetLimit() {
    // This call does not take the algorithm's monitor; each bucket's reset holds only that
    // bucket's monitor.
    tokenBuckets.forEach(TokenBucket::reset);
  }

  private static class TokenBucket {

    private final DurationRateUnit durationRateUnit;
    /**
     * Tokens are appended in consumption order, so the head is the earliest recorded token.
     * Crediting stops at the first token that is not yet due.
     */
    private final Deque<Token> consumedTokens;
    /**
     * The current count: it falls on consumption and rises as recorded tokens expire.
     */
    private final AtomicLong availableTokenCount;

    private TokenBucket(DurationRateUnit durationRateUnit) {
      this.durationRateUnit = durationRateUnit;
      this.availableTokenCount = new AtomicLong(durationRateUnit.getCapacity());
      consumedTokens = new ConcurrentLinkedDeque<>();
    }

    synchronized void reset() {
      availableTokenCount.set(durationRateUnit.getCapacity());
      consumedTokens.clear();
    }

    void checkConsume(long tokenCount, long timestampMs) throws RateLimitException {
      long currentCount = getCurrentAvailableTokensCount(timestampMs);
      // Consumed is capacity minus current. For example, with capacity 10 and 0 available,
      // consumed is 10 and this throws.
      long consumed = getConsumedTokensCount(currentCount);
      if (consumed >= durationRateUnit.getCapacity()) {
        throw new RateLimitException("You have already exceeded the '"
            + durationRateUnit.getCapacity() + "' requests allowable every '"
            + durationRateUnit.getName() + "'.");
      }
      // For example, 3 available and 5 requested throws with the remaining-tokens message.
      if (currentCount < tokenCount) {
        throw new RateLimitException("Token to consume '" + tokenCount
            + "' exceeds the remaining available tokens '" + currentCount + "' in '"
            + durationRateUnit.getName() + "'");
      }
    }

    boolean checkTryConsume(long tokenCount, long timestampMs) {
      long currentCount = getCurrentAvailableTokensCount(timestampMs);
      long consumed = getConsumedTokensCount(currentCount);
      // These are the same two conditions as checkConsume, reported as false instead of an
      // exception.
      return consumed < durationRateUnit.getCapacity() && currentCount >= tokenCount;
    }

    synchronized void consumeTokens(long tokenCount, long timestampMs) {
      // The count is lowered now, and the Token records when these tokens are to be returned.
      availableTokenCount.getAndUpdate(c -> c - tokenCount);
      consumedTokens.addLast(new Token(tokenCount, timestampMs));
    }

    private long getConsumedTokensCount(long currentCount) {
      return durationRateUnit.getCapacity() - currentCount;
    }

    synchronized long getCurrentAvailableTokensCount(long currentTimestampMs) {
      long count = availableTokenCount.get();
      while (true) {
        // The bucket monitor covers the peek, the add back and the removal, so no other caller or
        // reset can take the same head in between.
        Token oldest = consumedTokens.peekFirst();
        // A token due at exactly the given timestamp is returned, because the comparison is
        // inclusive.
        if (oldest != null && oldest.refreshTimeMs <= currentTimestampMs) {
          count = availableTokenCount.updateAndGet(c -> c + oldest.count);
          consumedTokens.removeFirst();
        } else {
          break;
        }
      }
      return count;
    }

    /**
     * The class is not static because it reads the enclosing bucket's durationRateUnit.
     */
    private class Token {
      private long refreshTimeMs;
      private long count;

      Token(long count, long timestampMs) {
        this.count = count;
        // The return time is the timestamp plus the refill interval; for example, 1000 ms with a
        // 60-second interval gives 61000 ms.
        this.refreshTimeMs = Duration.ofMillis(timestampMs)
                                     .plus(durationRateUnit.getRefillInterval()).toMillis();
      }
    }
  }
}
