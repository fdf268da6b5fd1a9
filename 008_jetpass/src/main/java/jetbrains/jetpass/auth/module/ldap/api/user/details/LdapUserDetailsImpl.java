/*
 * Per-user record for the LDAP module. It extends the shared user-details base, not the core one,
 * so it has no password or Jabber fields. It adds a user id, a full name and a change-password
 * URL.
 */
package jetbrains.jetpass.auth.module.ldap.api.user.details;

import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapUserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

public class LdapUserDetailsImpl extends BaseUserDetailsImpl implements LdapUserDetails {

  /* properties */

  private String myUserid;
  private String myFullName;
  /**
   * A plain string, so no URL format check is made before it is stored.
   */
  private String myChangePasswordUrl;

  /* properties accessors */

  public String getUserid() {
    return myUserid;
  }

  public void setUserid(final String value) {
    myUserid = value;
  }

  public String getFullName() {
    return myFullName;
  }

  public void setFullName(final String value) {
    myFullName = value;
  }

  public String getChangePasswordUrl() {
    return myChangePasswordUrl;
  }

  public void setChangePasswordUrl(final String value) {
    myChangePasswordUrl = value;
  }
}
