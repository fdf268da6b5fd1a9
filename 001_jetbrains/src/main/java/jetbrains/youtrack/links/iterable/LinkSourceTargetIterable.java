/*
 * Wraps each issue reached from a source issue through the given association names as a
 * LinkSourceTarget holding the link prototype, the source issue and the reached issue.
 */
package jetbrains.youtrack.links.iterable;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.links.persistent.LinkSourceTarget;
import jetbrains.youtrack.links.persistent.Link_Direction;

public class LinkSourceTargetIterable extends LinksIterable<LinkSourceTarget> {

  private final Entity sourceIssue;

  public LinkSourceTargetIterable(final Entity sourceIssue, final Map<String, Link_Direction> associations) {
    super(sourceIssue, associations);
    this.sourceIssue = sourceIssue;
  }

  /**
   * The outward flag is ignored, so an inward link still yields the constructor's issue as source
   * and the reached issue as target.
   */
  protected LinkSourceTarget transform(final Entity targetIssue, final Entity linkPrototype, final boolean outward) {
    return new LinkSourceTarget(linkPrototype, sourceIssue, targetIssue);
  }
}
