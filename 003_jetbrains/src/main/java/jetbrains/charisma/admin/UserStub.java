/*
 * Read-only view of a user's login, full name, email and jabber.
 */
package jetbrains.charisma.admin;

public interface UserStub {

  String getLogin();

  String getFullName();

  String getEmail();

  String getJabber();
}
