/*
 * Blocks agile features with a ForbiddenException when the license check reports an error or the
 * license does not enable agile.
 */
package jetbrains.youtrack.agile.common.rest;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IsAgileEnabledSecurityConstraint {
  protected static Log log = LogFactory.getLog(IsAgileEnabledSecurityConstraint.class);

  public static void check() {
    {
      String licenseError = CharismaLicenseChecker.getLicenseError();
      // A license error takes priority: it is logged at info level with a localized prefix and
      // sent as the exception message, before the agile flag is checked.
      if (licenseError != null) {
        if (log.isInfoEnabled()) {
          log.info(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("isAgileEnabled.License_error") + licenseError);
        }
        throw new ForbiddenException(licenseError);
      }
      if (!CharismaLicenseChecker.isAgileEnabled()) {
        throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("isAgileEnabled.Agile_is_not_enabled_in_your_license"));
      }
    }
  }
}
