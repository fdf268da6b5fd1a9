/*
 * Declares conversion of a server principal into a cookie string and back again.
 */
package jetbrains.mps.webr.userManagement.runtime;

public interface ClientPrincipalManager {
  String toCookieString(Object serverPrincipal);

  Object fromCookieString(String clientPrincipalValue);
}
