/*
 * The default executor base: it has no associated field and never reports a tail command.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;

public abstract class BaseCommandExecutor implements ICommandExecutor {
  public BaseField getField() {
    return null;
  }

  public boolean isTailCommand() {
    return false;
  }
}
