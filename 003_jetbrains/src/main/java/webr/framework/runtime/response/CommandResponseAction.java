/*
 * Command response whose script comes from a CommandScriptor and whose rebuild flag is fixed at
 * creation. An optional id decides equality: actions with equal ids are equal and hash alike, so a
 * composite's set keeps only the first of them. Without an id, equality falls back to identity.
 */
package webr.framework.runtime.response;

import webr.framework.textBuilder.TBuilderContext;

public class CommandResponseAction extends JsCommandResponse {
  private boolean rebuildTree;
  private CommandScriptor commandScriptor;
  private Object id;

  private CommandResponseAction(CommandScriptor commandScriptor, boolean rebuildTree, Object id) {
    this.commandScriptor = commandScriptor;
    this.rebuildTree = rebuildTree;
    this.id = id;
  }

  @Override
  protected void generateScript(TBuilderContext builderContext) {
    commandScriptor.generateScript(builderContext);
  }

  @Override
  public boolean isRequiresRebuildTemplateParameters() {
    return rebuildTree;
  }

  @Override
  public int hashCode() {
    return id ==null? super.hashCode(): id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CommandResponseAction)) {
      return false;
    }
    // Only this action's id picks the branch, so an id-less action never equals another instance,
    // while one with an id passes the other's id, null included, to id.equals.
    if (id ==null) {
      return super.equals(obj);
    } else {
      return id.equals(((CommandResponseAction)obj).id);
    }
  }

  public static CommandResponseAction create(CommandScriptor commandScriptor, boolean rebuildTree) {
    return new CommandResponseAction(commandScriptor, rebuildTree, null);
  }

  public static CommandResponseAction create(CommandScriptor commandScriptor, boolean rebuildTree, Object commandId) {
    return new CommandResponseAction(commandScriptor, rebuildTree, commandId);
  }
}
