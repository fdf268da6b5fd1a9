/*
 * Implements the persistent class for ProjectVersion entities, which are versions held inside a
 * version bundle. run() registers this object under the ProjectVersion type, and the static
 * constructors fetch that same registered instance to create entities, so run() has to happen
 * before either constructor is used. New versions start unreleased and unarchived. Copying a
 * version fills an empty version in the target bundle with the shared field data plus the release
 * date and the released and archived flags. Further helpers find the sprint whose name matches a
 * version and list versions with unreleased ones first or released ones first.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

public class ProjectVersionImpl extends FieldImpl {
  private static String __ENTITY_TYPE__ = "ProjectVersion";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The common field data (bundle, name, ordinal) is passed to the parent constructor, and the two
   * flags are then set to false explicitly, so a new version counts as neither released nor
   * archived.
   */
  protected Entity _constructor(int ord, String name, Entity bundle, String entityType) {
    Entity result = super._constructor(bundle, name, ord, null, entityType);
    PrimitiveAssociationSemantics.set(result, "released", false, Boolean.class);
    PrimitiveAssociationSemantics.set(result, "archived", false, Boolean.class);
    return result;
  }

  @Override
  protected Entity _constructor(Entity bundle, String entityType) {
    Entity result = super._constructor(bundle, entityType);
    return result;
  }

  @Override
  public Entity createCopy(Entity bundle, Entity fromVersion) {
    // First an empty version is created in the target bundle, cast to the bundle type. Its
    // properties are then filled from the source version by the registered instance, so the copy
    // belongs to the new bundle and not the old one.
    Entity copyEntity = ProjectVersionImpl.constructor(DnqUtils.cast(bundle, "ProjectVersionsBundle"));
    ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(copyEntity, "ProjectVersion")).copyProperties(fromVersion, copyEntity);
    return copyEntity;
  }

  @Override
  public void copyProperties(Entity fromVersion, Entity copyToVersion) {
    super.copyProperties(fromVersion, copyToVersion);
    Entity fromProjectVersion = DnqUtils.cast(fromVersion, "ProjectVersion");
    // releaseDate is copied as a Long with no type argument, while both flags are copied as
    // Booleans; any null value read from the source is written to the copy unchanged.
    PrimitiveAssociationSemantics.set(copyToVersion, "releaseDate", (Long) PrimitiveAssociationSemantics.get(fromProjectVersion, "releaseDate", null));
    PrimitiveAssociationSemantics.set(copyToVersion, "released", (Comparable) PrimitiveAssociationSemantics.get(fromProjectVersion, "released", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(copyToVersion, "archived", (Comparable) PrimitiveAssociationSemantics.get(fromProjectVersion, "archived", Boolean.class, null), Boolean.class);
  }

  public Entity getSprint(Entity project, Entity _this) {
    // The sprint lookup goes through whichever agile board AgileImpl finds most suitable for the
    // project, so the result depends on that choice.
    final Entity agile = AgileImpl.getMostSuitableAgile(project);
    if (EntityOperations.equals(agile, null)) {
      return null;
    }
    // The agile board is asked for a sprint whose name equals this version's name, which ties a
    // sprint to a version by name alone.
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getSprint((String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null), agile);
  }

  public static Entity constructor(int ord, String name, Entity bundle) {
    return ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(ord, name, bundle, __ENTITY_TYPE__);
  }

  protected static Entity constructor(Entity bundle) {
    return ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Iterable<Entity> getUnreleasedThenReleased() {
    // The first query takes every version whose released flag is not TRUE, including versions
    // where it is false or unset. The second takes those where it is TRUE. Together they cover
    // each version exactly once.
    return QueryOperations.concat(QueryOperations.query(null, "ProjectVersion", new UnaryNot(new PropertyEqual("released", Boolean.TRUE))), QueryOperations.query(null, "ProjectVersion", new PropertyEqual("released", Boolean.TRUE)));
  }

  public static Iterable<Entity> getReleasedThenUnreleased() {
    // Same two queries as above in the reverse order, so released versions come before all the
    // rest.
    return QueryOperations.concat(QueryOperations.query(null, "ProjectVersion", new PropertyEqual("released", Boolean.TRUE)), QueryOperations.query(null, "ProjectVersion", new UnaryNot(new PropertyEqual("released", Boolean.TRUE))));
  }
}
