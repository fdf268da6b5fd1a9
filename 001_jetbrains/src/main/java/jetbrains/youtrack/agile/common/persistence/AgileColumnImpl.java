/*
 * Persistent-class code for AgileColumn entities. A column belongs to one agile through the
 * "columnSettings"/"agile" aggregation and is identified by its name. Most behaviour methods use
 * AgileExt to look up the agile's field whose name matches the column, then derive the localized
 * name, resolved flag, presentation and editability from it. The collapsed state is kept per user
 * as links in the user's agile profile. The task limit is a per-column value that falls back to
 * the agile's limit. The static constructor and findOrCreate methods reach the instance registered
 * by run(), so run() must have been called first.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class AgileColumnImpl extends BasePersistentClassImpl {
  /**
   * Entity type key, used both to register this instance and to look it up in the static factory
   * methods.
   */
  private static String __ENTITY_TYPE__ = "AgileColumn";

  /**
   * Registers this object as the implementation for "AgileColumn". Without this,
   * getPersistentClassInstance(null, ...) in constructor() would find nothing.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Builds a column from an existing field: it copies colorIndex (0 if unset), name and ordinal,
   * then attaches the new column to the agile's columnSettings.
   */
  protected Entity _constructor(Entity field, Entity agile, String _entityType_) {
    Entity decorated = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(decorated, "colorIndex", (Comparable) PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0), Integer.class);
    PrimitiveAssociationSemantics.set(decorated, "name", (Comparable) PrimitiveAssociationSemantics.get(field, "name", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(decorated, "ordinal", (Comparable) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null), Integer.class);
    AggregationAssociationSemantics.setManyToOne(agile, "columnSettings", "agile", decorated);
    return decorated;
  }

  /**
   * Builds a column that only has a name, with no colour or ordinal copied from a field.
   */
  protected Entity _constructor(Entity agile, String name, String _entityType_) {
    Entity decorated = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(decorated, "name", name, String.class);
    AggregationAssociationSemantics.setManyToOne(agile, "columnSettings", "agile", decorated);
    return decorated;
  }

  /**
   * The issue's value for this column is resolved through the owning agile, using the column's
   * name as the key.
   */
  public Entity getFieldValue(Entity issue, Entity entity) {
    return AgileExt.getColumnForIssue(AssociationSemantics.getToOne(entity, "agile"), issue, (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
  }

  /**
   * Returns the matching field's localizedName only when that field is a LocalizableField with
   * non-empty text. An empty string or a non-localizable field both give null.
   */
  public String getLocalizedName(Entity entity) {
    Entity f = AgileExt.getColumnByName(AssociationSemantics.getToOne(entity, "agile"), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
    if (DnqUtils._instanceOf(f, "LocalizableField") && AgileColumnImpl.isNotEmpty_h34iax_a0a1a4((String) PrimitiveAssociationSemantics.get(DnqUtils.as(f, "LocalizableField"), "localizedName", String.class, null))) {
      return (String) PrimitiveAssociationSemantics.get(DnqUtils.as(f, "LocalizableField"), "localizedName", String.class, null);
    } else {
      return null;
    }
  }

  /**
   * False when the agile has no field with this name, or when that field is not a State. Otherwise
   * the result is the State's own isResolved flag.
   */
  public boolean isResolved(Entity entity) {
    Entity f = AgileExt.getColumnByName(AssociationSemantics.getToOne(entity, "agile"), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
    return !(EntityOperations.equals(f, null)) && DnqUtils._instanceOf(f, "State") && (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(f, "State"), "isResolved", Boolean.class, null);
  }

  /**
   * Whether the name can be edited is decided by the agile for the state with the same name.
   */
  public boolean canEditName(Entity entity) {
    return AgileExt.isStateEditable(AssociationSemantics.getToOne(entity, "agile"), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
  }

  /**
   * Delegates to the field's own presentation. The field is looked up twice by name, once to pick
   * the implementation and once as the argument.
   */
  public String getPresentation(Entity entity) {
    return ((FieldImpl) DnqUtils.getPersistentClassInstance(AgileExt.getColumnByName(AssociationSemantics.getToOne(entity, "agile"), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)), "Field")).getPresentation(AgileExt.getColumnByName(AssociationSemantics.getToOne(entity, "agile"), (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)));
  }

  /**
   * Turns the stored colour index into a colour through the shared field palette.
   */
  public String getMyColor(Entity entity) {
    return FieldImpl.getIndexColor((Integer) PrimitiveAssociationSemantics.get(entity, "colorIndex", Integer.class, null));
  }

  /**
   * A missing user is treated as not collapsed. Otherwise the column is collapsed only if it is
   * linked from the user's agile profile.
   */
  public boolean getCollapsed(Entity user, Entity entity) {
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    return QueryOperations.contains(AssociationSemantics.getToMany(AgileUserProfileImpl.getAgileUserProfile(user), "collapsedColumns"), entity);
  }

  /**
   * A missing user makes this a no-op. Collapsing adds a link from the user's profile to the
   * column and expanding removes it.
   */
  public void setCollapsed(Entity user, boolean collapsed, Entity entity) {
    if (EntityOperations.equals(user, null)) {
      return;
    }
    Entity profile = AgileUserProfileImpl.getAgileUserProfile(user);
    if (collapsed) {
      DirectedAssociationSemantics.createToMany(profile, "collapsedColumns", entity);
    } else {
      DirectedAssociationSemantics.removeToMany(profile, "collapsedColumns", entity);
    }
    // The current transient session is flushed straight after the link change.
    DnqUtils.getCurrentTransientSession().flush();
  }

  /**
   * A positive per-column maxTasks takes priority. Otherwise the agile's maxTasksPerColumn is
   * used. Example: maxTasks=0 and board limit 10 gives 10; maxTasks=3 gives 3.
   */
  public int getMaxTasks(Entity entity) {
    if ((Integer) PrimitiveAssociationSemantics.get(entity, "maxTasks", Integer.class, 0) > 0) {
      return (Integer) PrimitiveAssociationSemantics.get(entity, "maxTasks", Integer.class, 0);
    }
    return (Integer) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agile"), "maxTasksPerColumn", Integer.class, null);
  }

  public void setMaxTasks(Integer value, Entity entity) {
    // 0 stands for the board-wide limit
    if (value == null || value.equals(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agile"), "maxTasksPerColumn", Integer.class, null)) || 0 == value) {
      PrimitiveAssociationSemantics.set(entity, "maxTasks", 0, Integer.class);
    } else {
      // Values below 1 (other than 0) are rejected with a localized validation error. The entity
      // is attached to the error only when it is not removed.
      if (value < 1) {
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileColumn.Maximum_number_of_tasks_per_column_cannot_be_less_than_1"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AgileColumn.Maximum_number_of_tasks_per_column_cannot_be_less_than_1"), (TransientEntity) entity)));
      }
      PrimitiveAssociationSemantics.set(entity, "maxTasks", value, Integer.class);
    }
  }

  /**
   * Static entry point: fetches the registered instance and builds the column from a field.
   */
  static Entity constructor(Entity field, Entity agile) {
    return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(field, agile, __ENTITY_TYPE__);
  }

  /**
   * Static entry point for a column that has only a name.
   */
  static Entity constructor(Entity agile, String name) {
    return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(agile, name, __ENTITY_TYPE__);
  }

  /**
   * Returns a creator whose query narrows the parent query by each property named in
   * queriedParams. On creation it fills in the same values. colorIndex, name and ordinal are read
   * from the field once, when the creator is built, not when it is queried or used.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final Entity field, final Entity agile, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final int colorIndex = (Integer) PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0);
    final String name = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    final int ordinal = (Integer) PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null);
    final Entity agileCapture = agile;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        // Starts from the parent's query, and each selected parameter adds one more equality
        // filter.
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("colorIndex")) {
          result = QueryOperations.query(result, "AgileColumn", new PropertyEqual("colorIndex", colorIndex));
        }
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "AgileColumn", new PropertyEqual("name", name));
        }
        if (queriedParams.contains("ordinal")) {
          result = QueryOperations.query(result, "AgileColumn", new PropertyEqual("ordinal", ordinal));
        }
        if (queriedParams.contains("agile")) {
          result = QueryOperations.query(result, "AgileColumn", new LinkEqual("agile", agileCapture));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity entity) {
        // The @NotNull annotation does not check anything at run time, so the null check is
        // spelled out here.
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/youtrack/agile/common/persistence/AgileColumnImpl$1", "created"));
        }
        // The parent's setup runs first, then the captured values are written and the column is
        // attached to the agile.
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "colorIndex", colorIndex, Integer.class);
        PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
        PrimitiveAssociationSemantics.set(entity, "ordinal", ordinal, Integer.class);
        AggregationAssociationSemantics.setManyToOne(agileCapture, "columnSettings", "agile", entity);
      }
    };
  }

  /**
   * queriedParams lists which of colorIndex, name, ordinal and agile take part in matching
   * existing columns. The others are only set when a column is created.
   */
  public static Entity findOrCreate(Entity field, Entity agile, String[] queriedParams) {
    return AgileColumnImpl.getEntityCreator(__ENTITY_TYPE__, field, agile, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

  /**
   * Same pattern as the field-based creator, but only name and agile can be queried or set.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final Entity agile, final String name, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String nameCapture = name;
    final Entity agileCapture = agile;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "AgileColumn", new PropertyEqual("name", nameCapture));
        }
        if (queriedParams.contains("agile")) {
          result = QueryOperations.query(result, "AgileColumn", new LinkEqual("agile", agileCapture));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity entity) {
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/youtrack/agile/common/persistence/AgileColumnImpl$2", "created"));
        }
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", nameCapture, String.class);
        AggregationAssociationSemantics.setManyToOne(agileCapture, "columnSettings", "agile", entity);
      }
    };
  }

  /**
   * Name-based variant: matching uses only the parameters listed among name and agile.
   */
  public static Entity findOrCreate(Entity agile, String name, String[] queriedParams) {
    return AgileColumnImpl.getEntityCreator(__ENTITY_TYPE__, agile, name, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

  /**
   * True only for a non-null string of length at least 1.
   */
  public static boolean isNotEmpty_h34iax_a0a1a4(String str) {
    return str != null && str.length() > 0;
  }
}
