/*
 * Mutable contact holding one email address, stored exactly as passed to the constructor or
 * setter, with no format check.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.EmailContact;

public class EmailContactImpl extends ContactImpl implements EmailContact {
  private String myEmail;

  /**
   * The no-argument form leaves the email null until setEmail is called.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public EmailContactImpl() {
  }

  public EmailContactImpl(String email) {
    setEmail(email);
  }

  public String getEmail() {
    return myEmail;
  }

  public void setEmail(String value) {
    myEmail = value;
  }
}
