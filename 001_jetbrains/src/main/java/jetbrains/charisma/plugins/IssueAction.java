/*
 * Describes an issue action: its name, description, applicability check and execution.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface IssueAction {
  String getName();

  String getDescription();

  void execute(Entity issue);

  boolean isApplicable(Entity issue);
}
