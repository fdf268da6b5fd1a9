/*
 * Bean for a profile contact holding only a verified flag; isVerified and getVerified read the
 * same boxed field, which is null until set.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.Contact;

public class ContactImpl implements Contact {
  private Boolean myVerified;

  public ContactImpl() {
  }

  public Boolean isVerified() {
    return myVerified;
  }

  public Boolean getVerified() {
    return myVerified;
  }

  public void setVerified(final Boolean value) {
    myVerified = value;
  }
}
