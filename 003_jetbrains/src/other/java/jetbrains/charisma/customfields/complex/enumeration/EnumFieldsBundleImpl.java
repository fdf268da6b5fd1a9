/*
 * Behaviour for enum bundles, registered under "EnumFieldsBundle" by run. A bundle's "children"
 * are listed sorted by their "ordinal" property, and the highest ordinal is read from the last
 * entity of that sorted list. constructor creates or reuses an entity and sets only its name.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumFieldsBundleImpl extends BasePersistentClass {

  public void run() {

    DnqUtils.setPersistentClassInstance("EnumFieldsBundle", this);
  }

  /**
   * Sorts the children by "ordinal" with the sort flag true; getHighestOrdinal takes the last
   * element of this result as the highest.
   */
  public Iterable<Entity> getSortedByOrdinal(final Entity bundle) {

    return SortOperations.sort("EnumField", "ordinal", new StaticTypedIterableDecorator<Entity>("EnumField", AssociationSemantics.getToMany(bundle, "children")), SortOperations.<Entity, Integer>toComparator(new ISelector<Entity, Integer>() {

      public Integer select(Entity e) {
        return PrimitiveAssociationSemantics.get(e, "ordinal", Integer.class, null);
      }
    }), true);
  }

  public int getHighestOrdinal(final Entity bundle) {

    // The sorted list is obtained through the registered "EnumFieldsBundle" instance for the
    // bundle rather than by calling this method directly.
    Integer ordinal = PrimitiveAssociationSemantics.get(QueryOperations.getLast(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getSortedByOrdinal(bundle)), "ordinal", Integer.class, null);
    // A null ordinal yields -1, so a caller computing highest + 1 starts at 0.
    return ordinal == null ? -1 : ordinal;
  }

  public static Entity constructor(final String bundle_name, Entity entity) {

    entity = (EntityOperations.equals(entity, null) ? DnqUtils.getCurrentTransientSession().newEntity("EnumFieldsBundle") : entity);

    PrimitiveAssociationSemantics.set(entity, "name", bundle_name, String.class);
    return entity;
  }

}
