/*
 * Unchecked, so callers of consume are not forced to catch the refusal.
 */
package io.toro.martini.throttling;

/**
 * Thrown by consume when a limit has no room for the call.
 */
public class RateLimitException extends RuntimeException {

  public RateLimitException(String message) {
    super(message);
  }
}
