/*
 * getLoginButtons returns an immutable empty list by default; subclasses override it to contribute
 * buttons.
 */
package jetbrains.charisma.plugins;

import java.util.Collections;

/**
 * A way to sign in that adds buttons to the login screen. It offers none unless a subclass does.
 */
public class LoginTemplate {
  public LoginTemplate() {
  }

  public Iterable<LoginButton> getLoginButtons() {
    return Collections.<LoginButton>emptyList();
  }
}
