/*
 * Subclasses decide, per user, whether to decorate and which text and popup text to show. show
 * takes no user and acts as a switch for the whole column. The name is kept in a plain field.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

/**
 * Adds a column to the users list showing how a user signs in through another service. The name
 * is set through setName; a popup is offered when the decorator has popup text for the user.
 */
public abstract class UserLoginDecorator {
  private String myName;

  public UserLoginDecorator() {
  }

  public abstract boolean shouldDecorate(Entity user);

  public abstract String decorate(Entity user);

  public abstract boolean show();

  public abstract String getPopupText(Entity user);

  /**
   * A subclass whose getPopupText returns null gets no popup; any non-null text, even an empty
   * one, shows a popup.
   */
  public boolean showPopup(Entity user) {
    return getPopupText(user) != null;
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }
}
