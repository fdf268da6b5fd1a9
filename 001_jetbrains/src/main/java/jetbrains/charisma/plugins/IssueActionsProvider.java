/*
 * Yields the issue actions offered for a given set of project entities.
 */
package jetbrains.charisma.plugins;

import jetbrains.exodus.entitystore.Entity;

public interface IssueActionsProvider {
  Iterable<IssueAction> getActions(Iterable<Entity> projects);
}
