/*
 * Builds a time-report row grouped by a custom field. The work item leads to its issue, and the
 * issue to its project. In that project's fields it finds the one created from the groupBy
 * prototype. The row is then labelled with the issue's value for that field.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DenormolizedItemGroupByField extends DenormalizedItem {
  public DenormolizedItemGroupByField(final Entity item, final Entity groupBy) {
    super(item);
    // With a null groupBy, this constructor assigns no group name beyond whatever the base
    // constructor set.
    if (!(EntityOperations.equals(groupBy, null))) {
      Entity issue = ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(item, "BaseWorkItem")).getIssue(item);
      // Takes the first ProjectCustomField in the project whose prototype link equals groupBy, or
      // null if the project has no such field.
      Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(issue, "project"), "fields"), "ProjectCustomField", new LinkEqual("prototype", groupBy)));
      // No matching field gives a null group name; otherwise the label is the issue's value shown
      // through that field.
      this.groupName = (EntityOperations.equals(field, null) ?
        null
      :
        ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(issue, field)
      );
    }
  }
}
