/*
 * Static helpers that convert between string ids and work item or work item type entities.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RestUtil {
  public RestUtil() {
  }

  /**
   * Converts the id with the typeConvertManager bean and returns the entity only when it is an
   * IssueWorkItem; any other entity type gives null instead of an error.
   */
  public static Entity getWorkItem(String id) {
    Object entity = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName());
    if (DnqUtils._instanceOf(entity, "IssueWorkItem")) {
      return DnqUtils.cast(entity, "IssueWorkItem");
    }
    return null;
  }

  /**
   * Same as getWorkItem but for WorkItemType; getType in the work item resource turns a null from
   * here into "Unknown worktype id".
   */
  public static Entity getWorkItemType(String id) {
    Object entity = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName());
    if (DnqUtils._instanceOf(entity, "WorkItemType")) {
      return DnqUtils.cast(entity, "WorkItemType");
    }
    return null;
  }

  /**
   * A null entity maps to a null id; otherwise the entity id's string form is returned.
   */
  public static String getWorkTypeId(Entity workType) {
    if (EntityOperations.equals(workType, null)) {
      return null;
    }
    return workType.getId().toString();
  }

  public static String getWorkItemId(Entity workItem) {
    if (EntityOperations.equals(workItem, null)) {
      return null;
    }
    return workItem.getId().toString();
  }
}
