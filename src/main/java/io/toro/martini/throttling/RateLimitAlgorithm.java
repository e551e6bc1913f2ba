/*
 * A limit that spends tokens per call. getCapacity and getCurrentAvailableToken report its budget,
 * and resetLimit restores it.
 */
package io.toro.martini.throttling;

/**
 * A limit built from a rule: tryConsume returns false where consume throws.
 */
public interface RateLimitAlgorithm {

  long getCapacity();

  long getCurrentAvailableToken();

  boolean tryConsume();

  boolean tryConsume(long numTokens);

  void consume(long numTokens) throws RateLimitException;

  void consume() throws RateLimitException;

  void resetLimit();
}
