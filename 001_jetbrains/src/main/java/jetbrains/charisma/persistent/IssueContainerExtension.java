/*
 * Static helper that wraps an issue entity in an anonymous IssueContainer returning it. The
 * private constructor prevents instances.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

/**
 * Wraps a plain issue entity as an IssueContainer.
 */
public class IssueContainerExtension {
  private IssueContainerExtension() {
  }

  public static IssueContainer getContainer(final Entity issue) {
    return new IssueContainer() {
      public Entity getIssue() {
        return issue;
      }
    };
  }
}
