/*
 * Shared base for per-user authentication details, built on IdItemImpl. It links a record to its
 * user, to the auth provider and auth module it belongs to, and to an email contact. Subclasses
 * add module-specific fields. The links are plain references that are set and read with no
 * consistency checks between them.
 */
package jetbrains.jetpass.pojo.api.authority;

import jetbrains.jetpass.api.authority.AuthProvider;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.pojo.api.IdItemImpl;

public class BaseUserDetailsImpl extends IdItemImpl implements UserDetails {

  /* properties */

  private User myUser;
  private AuthProvider myProvider;
  private AuthModule myAuthModule;
  private EmailContact myEmail;

  /* properties accessors */

  public User getUser() {
    return myUser;
  }

  public void setUser(final User value) {
    myUser = value;
  }

  public AuthProvider getProvider() {
    return myProvider;
  }

  public void setProvider(final AuthProvider value) {
    myProvider = value;
  }

  public AuthModule getAuthModule() {
    return myAuthModule;
  }

  public void setAuthModule(final AuthModule value) {
    myAuthModule = value;
  }

  public EmailContact getEmail() {
    return myEmail;
  }

  public void setEmail(final EmailContact value) {
    myEmail = value;
  }
}
