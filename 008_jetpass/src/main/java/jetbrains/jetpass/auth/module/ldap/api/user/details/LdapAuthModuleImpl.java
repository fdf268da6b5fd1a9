/*
 * Settings holder for the LDAP auth module. It adds two plain strings, a filter and a DN format,
 * to the external password-module base.
 */
package jetbrains.jetpass.auth.module.ldap.api.user.details;

import jetbrains.jetpass.auth.module.api.ExternalPasswordAuthModuleImpl;
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule;

public class LdapAuthModuleImpl extends ExternalPasswordAuthModuleImpl implements LdapAuthModule {

  /* properties */

  private String myFilter;
  /**
   * Stored verbatim; this class neither parses nor validates either string.
   */
  private String myFormatDN;

  /* properties accessors */

  public String getFilter() {
    return myFilter;
  }

  public void setFilter(final String value) {
    myFilter = value;
  }

  public String getFormatDN() {
    return myFormatDN;
  }

  public void setFormatDN(final String value) {
    myFormatDN = value;
  }
}
