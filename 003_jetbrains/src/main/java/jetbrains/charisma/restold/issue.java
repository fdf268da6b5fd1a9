package jetbrains.charisma.restold;

import jetbrains.charisma.rest.IssueOld;
import jetbrains.exodus.entitystore.Entity;

/**
 * An issue as the legacy REST handlers answer it: the main REST API's issue view (same XML).
 */
public class issue extends IssueOld {
  public issue(Entity issue) {
    super(issue);
  }
}
