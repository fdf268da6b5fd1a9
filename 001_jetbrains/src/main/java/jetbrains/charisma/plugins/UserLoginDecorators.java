/*
 * Holds the configured list of user login decorators, stored and returned through a plain getter
 * and setter.
 */
package jetbrains.charisma.plugins;

import java.util.List;

public class UserLoginDecorators {
  private List<UserLoginDecorator> myDecorators;

  public UserLoginDecorators() {
  }

  public List<UserLoginDecorator> getDecorators() {
    return myDecorators;
  }

  public void setDecorators(List<UserLoginDecorator> value) {
    myDecorators = value;
  }
}
