package jetbrains.youtrack.ring.login;

/**
 * Represents situation when user signs in to a server through Ring, but
 * license limitations are exceeded.
 */
public class LicenseLimitationExceededException extends Exception {
}
