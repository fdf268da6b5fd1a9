/*
 * Only hands the persistent Link to IssueLink's constructor; all output comes from there.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.IssueLink;
import jetbrains.youtrack.links.persistent.Link;

/**
 * A link as the legacy REST handlers answer it: the main REST API's issue link.
 */
public class issueLink extends IssueLink {
  public issueLink(Link link) {
    super(link);
  }
}
