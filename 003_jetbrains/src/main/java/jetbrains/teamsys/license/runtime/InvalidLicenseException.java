package jetbrains.teamsys.license.runtime;

import java.security.GeneralSecurityException;

public class InvalidLicenseException extends GeneralSecurityException {

  public InvalidLicenseException(String msg) {
    super(msg);
  }

}
