/*
 * canCreateExecutor is asked with a field that may be null. create takes the same arguments, but
 * its field is not marked nullable.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import org.jetbrains.annotations.Nullable;

/**
 * A value found in the command text that can make the executor setting it.
 */
public interface ICommandExecutorFactory {
  boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, Context context);

  ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField field, Context context);
}
