/*
 * Contract for pluggable sign-in providers: each gives redirect urls for login and logout, and a
 * priority that decides which one is asked first.
 */
package jetbrains.charisma.authentication;

/**
 * A sign-in service that may take over the login and logout pages. A null url means the module
 * does not take the page; modules are asked in priority order.
 */
public interface ILoginModule {
  String getLoginUrl(String username, Boolean bookmarklet, boolean renew, boolean gateway, String message);

  String getLogoutUrl(Boolean bookmarklet);

  int getPriority();
}
