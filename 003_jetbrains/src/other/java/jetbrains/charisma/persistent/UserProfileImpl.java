/*
 * Gives user profile entities a page size with a fallback, per-view issue filters, owner-aware
 * access checks and a constructor with defaults. A profile holds IssueViewUserFilter entries in
 * its userFilters link, each pairing a view with a filter. getUserFilter finds the filter for a
 * view, and createUserFilter adds one when none exists. Access checks turn read, update and delete
 * by anyone other than the profile's user into their not-own counterparts before asking the
 * permission system.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserProfileImpl extends BasePersistentClassImpl {

  /**
   * Page size used when none is stored.
   */
  private static final int DEFAULT_PAGE_SIZE = 30;
  /**
   * Public and mutable; the constructor copies its current value into welcomeActiveTab of each new
   * profile.
   */
  public static int TOTAL_WELCOME_TABS = 0;

  public void run() {
    DnqUtils.setPersistentClassInstance("UserProfile", this);
  }

  /**
   * A missing or zero stored pageSize falls back to 30; any other value, such as 50, is returned
   * unchanged.
   */
  public int getPageSize(Entity entity) {

    int result = (Integer) PrimitiveAssociationSemantics.get(entity, "pageSize", Integer.class, null) == null ? DEFAULT_PAGE_SIZE : (((Integer) PrimitiveAssociationSemantics.get(entity, "pageSize", Integer.class, null)).intValue());

    return result == 0 ? DEFAULT_PAGE_SIZE : result;
  }

  /**
   * Scans the profile's userFilters for an entry whose view matches and returns its filter. A null
   * view or no match gives null, and if several entries share a view, the first one found wins.
   */
  public Entity getUserFilter(Entity view, Entity entity) {
    if (EntityOperations.<Entity>equals(view, null)) {
      return null;
    }

    for (Entity f : new StaticTypedIterableDecorator("IssueViewUserFilter", AssociationSemantics.getToMany(entity, "userFilters"))) {
      if (EntityOperations.<Entity>equals(AssociationSemantics.getToOne(f, "view"), view)) {
        return AssociationSemantics.getToOne(f, "filter");
      }
    }

    return null;
  }

  /**
   * Returns the existing filter for the view. If there is none, it creates an empty simple filter,
   * wraps it with the view in a new IssueViewUserFilter and aggregates that under the profile, so
   * repeated calls for one view reuse the same filter.
   */
  public Entity createUserFilter(Entity view, Entity entity) {
    Entity filter = ((UserProfileImpl) DnqUtils.getPersistentClassInstance(entity, "UserProfile")).getUserFilter(view, entity);

    if (EntityOperations.<Entity>equals(filter, null)) {
      filter = IssueSimpleFilterExprImpl.constructor(null);
      AggregationAssociationSemantics.createOneToMany(entity, "userFilters", "profile", IssueViewUserFilterImpl.constructor(view, filter, null));
    }

    return filter;
  }

  /**
   * Checks access for the current user as the subject.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(entity, "UserProfile")).isAccessible(operation, CurrentUserResidence.getResident(), entity);
  }

  /**
   * Example: a user reading another user's profile is checked for READ_NOT_OWN rather than READ.
   * Operations other than UPDATE, DELETE and READ pass through unchanged.
   */
  public boolean isAccessible(Entity operation, Entity subject, Entity entity) {
    if (!(EntityOperations.<Entity>equals(subject, AssociationSemantics.getToOne(entity, "user")))) {
      if (EntityOperations.<Entity>equals(operation, OperationImpl.UPDATE)) {
        operation = OperationImpl.UPDATE_NOT_OWN;
      } else if (EntityOperations.<Entity>equals(operation, OperationImpl.DELETE)) {
        operation = OperationImpl.DELETE_NOT_OWN;
      } else if (EntityOperations.<Entity>equals(operation, OperationImpl.READ)) {
        operation = OperationImpl.READ_NOT_OWN;
      }
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(subject, "User")).hasPermission("UserProfile", operation, subject);
  }

  /**
   * Creates a profile, or fills in source, with page size 30 and welcomeActiveTab set to
   * TOTAL_WELCOME_TABS.
   */
  public static Entity constructor(Entity source) {
    Entity entity = EntityOperations.<Entity>equals(source, null) ? DnqUtils.getCurrentTransientSession().newEntity("UserProfile") : source;

    PrimitiveAssociationSemantics.set(entity, "pageSize", DEFAULT_PAGE_SIZE, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "welcomeActiveTab", TOTAL_WELCOME_TABS, Integer.class);

    return entity;
  }

}
