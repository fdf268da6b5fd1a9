/*
 * Holds the data read from the directory for one login as a two-slot tuple: slot 0 is the emails
 * and slot 1 is the full name. getUserInfo fills it and authenticate reads it. The one-argument
 * accessors write a slot through the tuple's _0/_1 methods.
 */
package jetbrains.charisma.ldap.main;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class UserInfo extends MultiTuple._2<Iterable<String>, String> {
  public UserInfo() {
    super();
  }

  public UserInfo(Iterable<String> emails, String fullName) {
    super(emails, fullName);
  }

  public Iterable<String> emails(Iterable<String> emails) {
    return super._0(emails);
  }

  public String fullName(String fullName) {
    return super._1(fullName);
  }

  public Iterable<String> emails() {
    return super._0();
  }

  public String fullName() {
    return super._1();
  }

  public UserInfo assignFrom(Tuples._2<Iterable<String>, String> _from) {
    return (UserInfo) super.assign(_from);
  }
}
