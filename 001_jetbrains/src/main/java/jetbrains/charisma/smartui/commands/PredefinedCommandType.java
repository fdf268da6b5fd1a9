/*
 * Lists the built-in command words. untag and unstar are composites: each pairs the remove command
 * with the tag or the star field.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;

public enum PredefinedCommandType {
  /**
   * The composite constants refer to remove, which is declared earlier, so it already exists when
   * their constructors run.
   */
  add("add"), remove("remove"), comment("comment"), delete("delete"), vote("vote"), unvote("unvote"), untag("untag", PredefinedField.TAG, remove), unstar("unstar", PredefinedField.STAR, remove);

  private String name;
  private BaseField category = null;
  private PredefinedCommandType command = null;

  private PredefinedCommandType(String name) {
    this.name = name;
  }

  private PredefinedCommandType(String name, BaseField category, PredefinedCommandType command) {
    this.name = name;
    this.category = category;
    this.command = command;
  }

  public String getName() {
    return name;
  }

  public boolean isComposite() {
    // True only for constants built with both a field and a command, which here means untag and
    // unstar.
    return category != null && command != null;
  }

  public String toString() {
    return name;
  }

  public BaseField getCategory() {
    return category;
  }

  /**
   * Changes the field on the shared enum constant, so every user of the constant sees the change
   * until it is set again.
   */
  public void setCategoryUseOnlyInTest(BaseField baseField) {
    category = baseField;
  }

  public PredefinedCommandType getCommand() {
    return command;
  }

}
