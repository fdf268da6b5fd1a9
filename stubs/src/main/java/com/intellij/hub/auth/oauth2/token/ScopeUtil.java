// Stand-in for the sign-in server's client library: encoding of scope names, which are sent space separated.
package com.intellij.hub.auth.oauth2.token;

public class ScopeUtil {

  private ScopeUtil() {
  }

  /**
   * Escapes the characters that would split or garble a space-separated scope list.
   */
  public static String encode(String scope) {
    StringBuilder result = new StringBuilder(scope.length());
    for (char c : scope.toCharArray()) {
      if (c == '%') {
        result.append("%25");
      } else if (c == ' ') {
        result.append("%20");
      } else if (c == '+') {
        result.append("%2B");
      } else {
        result.append(c);
      }
    }
    return result.toString();
  }

  public static String decode(String scope) {
    return scope.replace("%20", " ").replace("%2B", "+").replace("%25", "%");
  }
}
