/*
 * Abstract, mutable holder for the per-user data of the core auth module. It adds a Jabber
 * contact, an origin service and a password to the shared user-details fields. Each setter stores
 * its argument as given, and each getter returns it.
 */
package jetbrains.jetpass.auth.module.core.api;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.profile.JabberContact;
import jetbrains.jetpass.auth.module.core.rest.client.api.BaseCoreUserDetails;
import jetbrains.jetpass.auth.module.core.rest.client.api.Password;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

public abstract class BaseCoreUserDetailsImpl extends BaseUserDetailsImpl implements BaseCoreUserDetails {

  /* properties */

  private JabberContact myJabber;
  private Service myOriginService;
  /**
   * Null until setPassword is called. getPassword returns the same reference that was stored, not
   * a copy.
   */
  private Password myPassword;

  /* properties accessors */

  public JabberContact getJabber() {
    return myJabber;
  }

  public void setJabber(final JabberContact value) {
    myJabber = value;
  }

  public Service getOriginService() {
    return myOriginService;
  }

  public void setOriginService(final Service value) {
    myOriginService = value;
  }

  public Password getPassword() {
    return myPassword;
  }

  public void setPassword(final Password value) {
    myPassword = value;
  }
}
