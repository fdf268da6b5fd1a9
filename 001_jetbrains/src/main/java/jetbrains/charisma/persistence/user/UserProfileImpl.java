/*
 * Persistent-class implementation for UserProfile entities, holding per-user UI settings and a
 * record of which features the user has seen. _constructor writes default values into a new
 * entity, and the static constructor looks up the registered instance to call it. Access checks
 * switch update, delete and read to their NOT_OWN variants when the acting user is not the
 * profile's owner. Seen features are kept as one pipe-separated token string: saveAsSeen appends
 * to it and isUnseen splits it back into tokens.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.update.Feature;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

public class UserProfileImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "UserProfile";

  public UserProfileImpl() {
    super();
  }

  public void run() {
    // Registers this instance under the UserProfile type so lookups through DnqUtils, such as in
    // constructor and isUnseen, find it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  private static final int DEFAULT_PAGE_SIZE = 30;
  public static final int TOTAL_WELCOME_TABS = 0;

  @Override
  protected Entity _constructor(final String _entityType_) {
    Entity thisObject = super._constructor(_entityType_);
    // Every new profile starts with a page size of 30, the welcome tab set to TOTAL_WELCOME_TABS,
    // all four panels collapsed and the screenshot applet disabled.
    PrimitiveAssociationSemantics.set(thisObject, "pageSize", DEFAULT_PAGE_SIZE, Integer.class);
    PrimitiveAssociationSemantics.set(thisObject, "welcomeActiveTab", TOTAL_WELCOME_TABS, Integer.class);
    PrimitiveAssociationSemantics.set(thisObject, "savedSearchesExpanded", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisObject, "tagsExpanded", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisObject, "irrelevantSearchesExpanded", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisObject, "irrelevantTagsExpanded", false, Boolean.class);
    PrimitiveAssociationSemantics.set(thisObject, "doNotUseScreenshotApplet", true, Boolean.class);
    return thisObject;
  }

  public int getPageSize(Entity thisObject) {
    // Falls back to 30 both when the property is unset and, on the next line, when it holds 0, so
    // callers never get a zero page size.
    final int result = (PrimitiveAssociationSemantics.get(thisObject, "pageSize", Integer.class, null) == null ? DEFAULT_PAGE_SIZE : (Integer) PrimitiveAssociationSemantics.get(thisObject, "pageSize", Integer.class, null));
    return result == 0 ? DEFAULT_PAGE_SIZE : result;
  }

  public boolean isAccessible(Entity operation, Entity context) {
    return isAccessible(OperationImpl.toOperation(operation), context);
  }

  public boolean isAccessible(Entity operation, Entity user, Entity context) {
    return isAccessible(OperationImpl.toOperation(operation), user, context);
  }

  public boolean isAccessible(Operation operation, Entity context) {
    return this.isAccessible(operation, CurrentUserResidence.getResident(), context);
  }

  public boolean isAccessible(Operation operation, Entity user, Entity context) {
    // Ownership is decided by comparing the acting user with the profile's user link.
    if (!EntityOperations.equals(user, AssociationSemantics.getToOne(context, "user"))) {
      if (operation == Operation.UPDATE) {
        operation = Operation.UPDATE_NOT_OWN;
      } else if (operation == Operation.DELETE) {
        operation = Operation.DELETE_NOT_OWN;
      } else if (operation == Operation.READ) {
        operation = Operation.READ_NOT_OWN;
      }
    }
    // The check is made for the UserProfile entity type with the possibly remapped operation;
    // operations other than UPDATE, DELETE and READ pass through unchanged.
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("UserProfile", operation, user);
  }

  public void saveAsSeen(Feature feature, Entity thisObject) {
    // An unset or empty string stores the token alone; otherwise a pipe and the token are
    // appended, so seen "a" then "b" gives "a|b". Existing tokens are not searched first.
    if (isEmpty((String) PrimitiveAssociationSemantics.get(thisObject, "seenFeatures", String.class, null))) {
      PrimitiveAssociationSemantics.set(thisObject, "seenFeatures", feature.getToken(), String.class);
    } else {
      PrimitiveAssociationSemantics.set(thisObject, "seenFeatures", (String) PrimitiveAssociationSemantics.get(thisObject, "seenFeatures", String.class, null) + "|" + feature.getToken(), String.class);
    }
  }

  public boolean isUnseen(Feature feature, Entity thisObject) {
    // A feature released before the user's registration time, compared to the millisecond, counts
    // as already seen without looking at the stored tokens.
    if (DateTimeOperations.isNotNull(feature.getReleaseDate()) && DateTimeOperations.compare(feature.getReleaseDate(), CompareType.LT, (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(thisObject, "user"), "registered", null), DateTimeFieldType.millisOfSecond())) {
      return false;
    }
    boolean unseen = true;
    String[] tokens = ((UserProfileImpl) DnqUtils.getPersistentClassInstance(thisObject, "UserProfile")).getTokens(thisObject);
    if (tokens != null) {
      for (String token : tokens) {
        if (nullSafeEquals(token, feature.getToken())) {
          unseen = false;
          break;
        }
      }
    }
    return unseen;
  }

  private String[] getTokens(Entity thisObject) {
    // Returns null when nothing was ever saved; isUnseen then treats every feature as unseen.
    if (PrimitiveAssociationSemantics.get(thisObject, "seenFeatures", String.class, null) == null) {
      return null;
    }
    // The pipe is escaped because split takes a regular expression.
    return ((String) PrimitiveAssociationSemantics.get(thisObject, "seenFeatures", String.class, null)).split("\\|");
  }

  public void toggleExceptionView(Entity thisObject) {
    // The current value is unboxed before negation, so the property must already hold a value.
    PrimitiveAssociationSemantics.set(thisObject, "exceptionsCollapsed", !((Boolean) PrimitiveAssociationSemantics.get(thisObject, "exceptionsCollapsed", Boolean.class, null)), Boolean.class);
  }

  static public Entity constructor() {
    // Looks up the registered UserProfile instance and runs _constructor to create an entity with
    // the defaults.
    return ((UserProfileImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }

  private static boolean nullSafeEquals(Object left, Object right) {
    return (left != null ? left.equals(right) : left == right);
  }
}
