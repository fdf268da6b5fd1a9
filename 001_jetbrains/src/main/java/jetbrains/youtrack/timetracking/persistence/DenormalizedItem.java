/*
 * Builds a serializable snapshot of one work item by copying its own fields and data from its
 * author, its type and its issue into plain public fields. The constructor resolves the issue
 * through BaseWorkItemImpl.getIssue. It reads the estimate only when the issue's project has a
 * time-tracking estimate field. groupName is not set here.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

public class DenormalizedItem implements Serializable {
  private static final long serialVersionUID = 43L;

  public String description;
  public Long date;
  public int duration;
  public int estimate;
  public String authorLogin;
  public String authorName;
  public String issueId;
  public String issueSummary;

  public String groupName;
  public String type;

  public DenormalizedItem(Entity item) {
    this.description = PrimitiveAssociationSemantics.getBlobAsString(item, "description");
    this.date = (Long) PrimitiveAssociationSemantics.get(item, "date", null);
    // The Integer is unboxed into an int, so the item must have a stored duration.
    this.duration = (Integer) PrimitiveAssociationSemantics.get(item, "duration", Integer.class, null);

    // An item whose author has no login gets "<no user>".
    this.authorLogin = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(item, "author"), "login", String.class, "<no user>");
    this.authorName = ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(item, "author"), "User")).getVisibleName(AssociationSemantics.getToOne(item, "author"));
    // An item without a type gets WorkItemTypeImpl.getEmptyValue() as its type name.
    this.type = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(item, "type"), "name", String.class, WorkItemTypeImpl.getEmptyValue());

    Entity issue = ((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(item, "BaseWorkItem")).getIssue(item);

    // Walks from the issue to its project, then to the project's timeTrackingSettings, then to the
    // estimate field. The null check below covers a project that has no estimate field.
    final Entity estimateField = AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(issue, "project"), "timeTrackingSettings"), "estimate");
    if (!EntityOperations.equals(estimateField, null)) {
      Entity prototype = AssociationSemantics.getToOne(estimateField, "prototype");
      // The field's prototype type is cast to PeriodFieldType, which yields the issue's value in
      // minutes.
      Integer valueInMinutes = ((PeriodFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype)).getValueInMinutes(issue, prototype);
      // The estimate stays 0 when the field is absent or holds no value for this issue.
      if (valueInMinutes != null) {
        this.estimate = valueInMinutes;
      }
    }

    this.issueId = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue);
    this.issueSummary = (String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null);
  }
}
