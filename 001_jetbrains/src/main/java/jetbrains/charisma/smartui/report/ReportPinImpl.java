/*
 * Stores, for each user and report, whether the report is pinned, as a persistent ReportPin entity
 * that links the two and holds a boolean flag. run registers this instance under the "ReportPin"
 * type, and the static constructor methods fetch it back to delegate to _constructor. setPinned
 * goes through findOrCreate, whose creator filters existing pins by both links. When nothing
 * matches, it creates a pin and links it to the user and report, so repeated calls reuse one pin.
 * isPinned reads that flag and treats the report's owner as pinned when no pin exists.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class ReportPinImpl extends BasePersistentClassImpl  {
  private static String __ENTITY_TYPE__ = "ReportPin";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the base entity first, then sets both links and the flag; the overload below sets only
   * the links.
   */
  protected Entity _constructor(Entity user, Entity report, boolean pinned, String _entityType_) {
    Entity result = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(result, "user", user);
    DirectedAssociationSemantics.setToOne(result, "report", report);
    PrimitiveAssociationSemantics.set(result, "pinned", Boolean.valueOf(pinned), Boolean.class);
    return result;
  }

  protected Entity _constructor(Entity user, Entity report, String _entityType_) {
    Entity result = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(result, "user", user);
    DirectedAssociationSemantics.setToOne(result, "report", report);
    return result;
  }
  public static Entity constructor(final Entity user, final Entity report, boolean pinned) {
    return ((ReportPinImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, report, pinned, __ENTITY_TYPE__);
  }
  private static Entity constructor(final Entity user, final Entity report) {
    return ((ReportPinImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, report, __ENTITY_TYPE__);
  }
  public static boolean isPinned(final Entity user, final Entity report) {
    // Looks for a pin that matches both the user and the report, and only the first match is read.
    Entity pin = QueryOperations.getFirst(QueryOperations.query(null, "ReportPin", new And(new LinkEqual("user", user), new LinkEqual("report", report))));
    // With no pin stored, a report counts as pinned for its own owner, so an owner who never
    // toggled the pin still sees the report pinned.
    if (EntityOperations.equals(pin, null) && nullSafeEquals(AssociationSemantics.getToOne(report, "owner"), user)) {
      return true;
    }
    return (Boolean) PrimitiveAssociationSemantics.get(pin, "pinned", Boolean.class, null);
  }
  public static void setPinned(final Entity user, final Entity report, boolean value) {
    // Naming both "user" and "report" makes the creator's query match on both links, so this
    // user's pin for this report is reused rather than duplicated.
    Entity pin = ReportPinImpl.findOrCreate(user, report, new String[]{"user", "report"});
    PrimitiveAssociationSemantics.set(pin, "pinned", Boolean.valueOf(value), Boolean.class);

  }
  protected static QueryingEntityCreator getEntityCreator(final String entityType, final Entity user, final Entity report, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);

    final Entity capturedUser = user;
    final Entity capturedReport = report;

    QueryingEntityCreator result = new QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        // Starts from the parent's query and narrows it once for each link named in queriedParams;
        // a link that is not named does not filter.
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("user")) {
          result = QueryOperations.query(result, "ReportPin", new LinkEqual("user", capturedUser));
        }
        if (queriedParams.contains("report")) {
          result = QueryOperations.query(result, "ReportPin", new LinkEqual("report", capturedReport));
        }
        return result;
      }
      public void created(@NotNull final Entity entity) {
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/charisma/smartui/report/ReportPinImpl$1", "created"));
        }
        // Lets the parent initialise the new entity before the captured user and report are
        // attached.
        parent.created(entity);
        DirectedAssociationSemantics.setToOne(entity, "user", capturedUser);
        DirectedAssociationSemantics.setToOne(entity, "report", capturedReport);
      }
    };
    return result;
  }
  public static Entity findOrCreate(final Entity user, final Entity report, final String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, user, report, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

  /**
   * Two nulls compare equal, and a null first argument against a non-null second gives false.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    if (o1 != null) {
      return o1.equals(o2);
    }
    return (o1 == o2);
  }
}
