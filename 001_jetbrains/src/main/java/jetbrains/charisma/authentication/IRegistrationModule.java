/*
 * Contract for pluggable registration providers: a sign-up redirect url and a priority for
 * ordering.
 */
package jetbrains.charisma.authentication;

/**
 * A service that may take over user registration. A null url means it does not; modules are asked
 * in priority order.
 */
public interface IRegistrationModule {
  String getRegistrationUrl();

  int getPriority();
}
