/*
 * Mutable holder carried through one sign-in attempt: login and password are fixed at
 * construction, and the matched user is filled in later through setUser.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

/**
 * The credentials of one sign-in attempt, and the user the authentication modules found so far.
 */
public class LoginContext {
  private String login;
  private String password;
  /**
   * Null until setUser is called; the getter may return null.
   */
  private Entity user;

  public LoginContext(String login, String password) {
    this.login = login;
    this.password = password;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  public Entity getUser() {
    return user;
  }

  public void setUser(Entity user) {
    this.user = user;
  }
}
