/*
 * Contract for one command step: debug and display text, running it on an issue, its field and its
 * tail flag.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.exodus.entitystore.Entity;

public interface ICommandExecutor {
  String getDebugDescription();
  String getPresentation();
  void execute(Entity issue);
  BaseField getField();
  boolean isTailCommand();
}
