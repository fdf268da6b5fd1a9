/*
 * Static helpers for the time-tracking plugin. They report whether a project has time tracking
 * enabled and whether the current user may read or update work items there, and they query an
 * issue's draft and issue work items. The queries build on each other: getIssueWorkItems returns
 * all of an issue's work items, the NoSort variant keeps only readable ones, and the reversed
 * variant sorts those by date.
 */
package jetbrains.youtrack.timetracking.plugin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;

public class TimeTrackingProjectService {
  public static boolean isTimeTrackingEnabled(Entity p) {
    Entity ts = (Entity) AssociationSemantics.getToOne(p, "timeTrackingSettings");
    // Returns false when the project has no settings entity; otherwise it returns the settings'
    // enabled flag.
    return !EntityOperations.equals(ts, null) && ((Boolean) PrimitiveAssociationSemantics.get(ts, "enabled", Boolean.class, null)).booleanValue();
  }

  public static boolean isTimeTrackingReadAccessible(Entity p) {
    // Asks the current resident user for READ_WORK_ITEM on project p; the write check below
    // differs only in asking for UPDATE_WORK_ITEM.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_WORK_ITEM, p, CurrentUserResidence.getResident());
  }

  public static boolean isTimeTrackingWriteAccessible(Entity p) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.UPDATE_WORK_ITEM, p, CurrentUserResidence.getResident());
  }

  public static Entity getDraftWorkItem(Entity issue, Entity user) {
    // Returns null when the issue's project has tracking disabled. Otherwise it takes the first
    // DraftWorkItem authored by the user and linked to the issue, so only one draft is returned
    // even if several match.
    return isTimeTrackingEnabled((Entity) AssociationSemantics.getToOne(issue, "project"))?DnqUtils.cast(QueryOperations.getFirst(BaseWorkItemImpl.filterWorkItemsByIssue(QueryOperations.query(null, "DraftWorkItem", new LinkEqual("author", user)), issue)), "DraftWorkItem"):null;
  }

  public static Iterable<Entity> getIssueWorkItems(Entity issue) {
    return BaseWorkItemImpl.filterWorkItemsByIssue(QueryOperations.queryGetAll("IssueWorkItem"), issue);
  }

  public static Iterable<Entity> getAccessibleIssueWorkItemsNoSort(Entity issue) {
    // Keeps only items whose own isReadAccessible check accepts them; the issue tab's count uses
    // this result.
    return Sequence.fromIterable(((Iterable<Entity>) getIssueWorkItems(issue))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(it, "IssueWorkItem")).isReadAccessible(it);
      }
    });
  }

  public static Iterable<Entity> getAccessibleIssueWorkItemsReverced(Entity issue) {
    // Sorts the readable items on their date property with ascending set to false, giving newest
    // first.
    return QueryOperations.query(getAccessibleIssueWorkItemsNoSort(issue), "IssueWorkItem", new SortByProperty(null, "date", false));
  }
}
