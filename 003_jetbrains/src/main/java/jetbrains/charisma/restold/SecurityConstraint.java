/*
 * Two shared constants wrap the static check methods of the main REST API's constraints, so a
 * legacy handler calls before() on whichever one it was given and gets that check.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.MustBeLoggedInSecurityConstraint;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;

/**
 * A check the legacy REST handlers run before they answer.
 */
public abstract class SecurityConstraint {
  public static final SecurityConstraint MUST_BE_LOGGED_IN = new SecurityConstraint() {
    public void before() {
      MustBeLoggedInSecurityConstraint.check();
    }
  };

  public static final SecurityConstraint MUST_BE_ROOT = new SecurityConstraint() {
    public void before() {
      MustBeRootSecurityConstraint.check();
    }
  };

  public abstract void before();
}
