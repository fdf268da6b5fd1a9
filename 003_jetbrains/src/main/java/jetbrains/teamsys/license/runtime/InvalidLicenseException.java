/*
 * Checked licence error. userNameInvalid tells a user-name mismatch apart from other failures; it
 * stays false when the one-argument constructor is used.
 */
package jetbrains.teamsys.license.runtime;

import java.security.GeneralSecurityException;

public class InvalidLicenseException extends GeneralSecurityException {
  private boolean userNameInvalid;

  public InvalidLicenseException(String msg) {
    super(msg);
  }

  public InvalidLicenseException(String msg, boolean userNameInvalid) {
    super(msg);
    this.userNameInvalid = userNameInvalid;
  }

  public boolean isUserNameInvalid() {
    return userNameInvalid;
  }

}
