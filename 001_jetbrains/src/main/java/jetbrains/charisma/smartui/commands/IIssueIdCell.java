/*
 * Extends a command cell with access to the issue entity that the cell refers to.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.exodus.entitystore.Entity;

/**
 * A cell holding an issue id; getIssue is the issue it names, or null.
 */
public interface IIssueIdCell extends ICell {
  Entity getIssue();
}
