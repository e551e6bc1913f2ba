/*
 * Token bucket contract: consume or try to consume, query remaining, reset.
 */
package io.toro.martini.throttling;

interface Bucket {

  void consume(long numTokens) throws RateLimitException;

  boolean tryConsume(long numTokens);

  long getRemainingTokens();

  void reset();
}
