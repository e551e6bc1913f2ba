/*
 * setClock sets the time source that later create calls build their limits with.
 */
package io.toro.martini.throttling;

import java.time.Clock;

/**
 * Builds a RateLimitAlgorithm from the rule of the metadata.
 */
public interface RateLimitProvider {

  RateLimitAlgorithm create(ThrottlingRuleMetadata metadata);

  void setClock(Clock clock);
}
