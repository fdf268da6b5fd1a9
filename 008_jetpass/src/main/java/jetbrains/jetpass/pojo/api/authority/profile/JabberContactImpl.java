/*
 * Mutable contact holding one Jabber address, stored exactly as passed to the constructor or
 * setter, with no format check.
 */
package jetbrains.jetpass.pojo.api.authority.profile;

import jetbrains.jetpass.api.authority.profile.JabberContact;

public class JabberContactImpl extends ContactImpl implements JabberContact {
  private String myJabber;

  /**
   * The no-argument form leaves the address null until setJabber is called.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public JabberContactImpl() {
  }

  public JabberContactImpl(String jabber) {
    setJabber(jabber);
  }

  public String getJabber() {
    return myJabber;
  }

  public void setJabber(String value) {
    myJabber = value;
  }
}
