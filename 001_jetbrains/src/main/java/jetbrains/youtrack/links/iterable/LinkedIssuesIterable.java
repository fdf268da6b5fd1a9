/*
 * Iterates an issue's linked issues as LinkImpl values. The association names to follow, and their
 * prototypes and directions, come from the shared linkAssociationsCache bean for the requested
 * direction.
 */
package jetbrains.youtrack.links.iterable;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.links.persistent.LinkAssociationsCache;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.links.persistent.LinkImpl;

public class LinkedIssuesIterable extends LinksIterable<LinkImpl> {

  public LinkedIssuesIterable(final Entity issue, final LinkDirection direction) {
    // The cache is looked up through ServiceLocator each time an iterable is built.
    super(issue, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(direction));
  }

  /**
   * Unlike LinkSourceTargetIterable, the outward flag is kept, and fromIssue is the issue given to
   * the base class.
   */
  protected LinkImpl transform(final Entity toIssue, final Entity linkPrototype, final boolean outward) {
    return new LinkImpl(linkPrototype, fromIssue, toIssue, outward);
  }


}
