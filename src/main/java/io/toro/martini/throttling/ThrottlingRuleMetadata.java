/*
 * Carries the rule that a RateLimitProvider builds from; a null rule fails here rather than later
 * inside create.
 */
package io.toro.martini.throttling;

import java.util.Objects;

public final class ThrottlingRuleMetadata {

  private final InvocationRule invocationRule;

  public ThrottlingRuleMetadata(InvocationRule invocationRule) {
    this.invocationRule = Objects.requireNonNull(invocationRule, "invocationRule is null");
  }

  public InvocationRule getInvocationRule() {
    return invocationRule;
  }
}
