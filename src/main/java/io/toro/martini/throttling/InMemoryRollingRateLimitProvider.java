/*
 * Builds a rolling-window in-memory algorithm from each rule's duration units, using the
 * configured clock.
 */
package io.toro.martini.throttling;

import java.time.Clock;

final class InMemoryRollingRateLimitProvider implements RateLimitProvider {

  private Clock clock = Clock.systemDefaultZone();

  public InMemoryRollingRateLimitProvider() {
  }

  @Override
  public RateLimitAlgorithm create(ThrottlingRuleMetadata metadata) {
    // A rule that is not a RollingInvocationRule fails here with ClassCastException.
    RollingInvocationRule invocationRule = (RollingInvocationRule) metadata.getInvocationRule();
    return new InMemoryRollingRateLimitAlgorithm(invocationRule.getUnits(), clock);
  }

  @Override
  public void setClock(Clock clock) {
    // A null clock is ignored.
    if (clock != null) {
      this.clock = clock;
    }
  }
}
