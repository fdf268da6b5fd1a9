/*
 * Persistent-class logic for "Build" entities. It covers creating a build in a bundle with a name
 * and ordinal, copying a build into another bundle together with its assembleDate, and a
 * find-or-create path. The static constructors fetch the instance that run() registers under the
 * "Build" type and delegate to its _constructor overloads. findOrCreate builds a querying creator:
 * its query narrows by only the requested parameters, and its created hook fills in all four
 * attributes.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class BuildImpl extends FieldImpl {
  /**
   * The entity type under which run() registers this instance and under which the static
   * constructors look it up.
   */
  private static String __ENTITY_TYPE__ = "Build";

  /**
   * Must run before any static constructor or findOrCreate, since those resolve the instance
   * through this registration.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the entity, links it many-to-one to the parent bundle (the parent's "children", the
   * child's "bundle"), sets name and ordinal, and explicitly clears description.
   */
  protected Entity _constructor(int ord, String name, Entity parent_, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    AggregationAssociationSemantics.setManyToOne(parent_, "children", "bundle", entity);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "ordinal", ord, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "description", null, String.class);
    return entity;
  }

  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(bundle, _entityType_);
    return entity;
  }

  /**
   * Creates an empty build in the target bundle cast to "BuildsBundle", then copies the source's
   * properties into it. The copy gets the new bundle, not the source's.
   */
  public Entity createCopy(Entity bundle, Entity entity) {
    Entity result = constructor(DnqUtils.cast(bundle, "BuildsBundle"));
    ((BuildImpl) DnqUtils.getPersistentClassInstance(result, "Build")).copyProperties(entity, result);
    return result;
  }

  public void copyProperties(Entity from, Entity entity) {
    super.copyProperties(from, entity);
    // After the inherited properties, copies assembleDate. A null source date is written as null.
    PrimitiveAssociationSemantics.set(entity, "assembleDate", (Long) PrimitiveAssociationSemantics.get(DnqUtils.cast(from, "Build"), "assembleDate", null));
  }

  public static Entity constructor(int ord, String name, Entity parent_) {
    return ((BuildImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ord, name, parent_, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity bundle) {
    return ((BuildImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  /**
   * Builds a creator whose query starts from the parent's query and adds one filter per name
   * present in queriedParams. For example, {"bundle","name"} finds builds in that bundle with that
   * name, whatever their ordinal. The created hook sets every attribute, filtered or not.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(final String entityType, final int ord, final String name, final Entity parent_, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final Entity bundleValue = parent_;
    final String nameValue = name;
    final int ordinalValue = ord;
    final String descriptionValue = null;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("bundle")) {
          result = QueryOperations.query(result, "Build", new LinkEqual("bundle", bundleValue));
        }
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "Build", new PropertyEqual("name", nameValue));
        }
        if (queriedParams.contains("ordinal")) {
          result = QueryOperations.query(result, "Build", new PropertyEqual("ordinal", ordinalValue));
        }
        if (queriedParams.contains("description")) {
          result = QueryOperations.query(result, "Build", new PropertyEqual("description", descriptionValue));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        // Runtime guard for the @NotNull parameter, which throws an IllegalArgumentException
        // naming the parameter and method.
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/charisma/customfields/complex/build/BuildImpl$1", "created"));
        }
        // Runs the parent's creation hook before this one links the bundle and sets the
        // properties.
        parent.created(entity);
        AggregationAssociationSemantics.setManyToOne(bundleValue, "children", "bundle", entity);
        PrimitiveAssociationSemantics.set(entity, "name", nameValue, String.class);
        PrimitiveAssociationSemantics.set(entity, "ordinal", ordinalValue, Integer.class);
        PrimitiveAssociationSemantics.set(entity, "description", descriptionValue, String.class);
      }
    };
  }

  /**
   * Returns a build matched on the listed parameters or creates a new one. The names in
   * queriedParams choose which of bundle, name, ordinal and description take part in matching.
   */
  public static Entity findOrCreate(int ord, String name, Entity parent_, String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, ord, name, parent_, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
