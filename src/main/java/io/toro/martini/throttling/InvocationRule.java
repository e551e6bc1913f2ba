package io.toro.martini.throttling;

/**
 * The limits of a rule, which each provider casts to its own rule type.
 */
public interface InvocationRule {
}
