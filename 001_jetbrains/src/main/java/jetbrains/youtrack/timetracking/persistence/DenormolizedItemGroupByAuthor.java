/*
 * Builds a time-report row for one work item, labelled with the visible name and login of the user
 * linked as the item's author.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DenormolizedItemGroupByAuthor extends DenormalizedItem {
  public DenormolizedItemGroupByAuthor(final Entity item) {
    super(item);
    // The author link is read twice: once to find the User implementation, and once as the user
    // that implementation formats.
    this.groupName = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(item, "author"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(item, "author"));
  }
}
