/*
 * Extension point that rewrites a menu's display text, given the menu id and the menu name.
 */
package jetbrains.charisma.plugins;

import org.jetbrains.annotations.NotNull;

public abstract class CharismaMenuDecorator {
  public abstract String decorate(@NotNull String menuId, @NotNull String menuName, @NotNull String text);

  public CharismaMenuDecorator() {
  }
}
