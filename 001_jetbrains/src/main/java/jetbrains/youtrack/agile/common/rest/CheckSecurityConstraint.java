/*
 * Throws a ForbiddenException when the condition is false, using the caller's message or, if it is
 * null, a localized default access-rights message.
 */
package jetbrains.youtrack.agile.common.rest;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.Nullable;

public class CheckSecurityConstraint {
  public static void check(boolean condition, @Nullable String message) {
    {
      if (!condition) {
        throw new ForbiddenException(message == null ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("check.You_do_not_have_access_rights") : message);
      }
    }
  }
}
