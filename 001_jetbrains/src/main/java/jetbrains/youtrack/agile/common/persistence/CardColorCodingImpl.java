/*
 * Base persistent class for card color coding settings, reached from an agile through its
 * colorCoding link. getWrapper, getCSSCardClass and getPrototype have no behavior here: each
 * throws NullPointerException for a null entity and UnsupportedOperationException otherwise.
 * isProjectBased answers false at this level. The static isProjectBasedColorCoding delegates to
 * the agile's coding, or answers false when there is none.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CardColorCodingImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "CardColorCoding";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public ColorCodingWrapper getWrapper(Entity colorCoding) {
    // The null check comes first, so a missing entity gets a different exception from the
    // unsupported-call case.
    if (EntityOperations.equals(colorCoding, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getCSSCardClass(Entity issue, Entity colorCoding) {
    if (EntityOperations.equals(colorCoding, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isProjectBased(Entity colorCoding) {
    // The only method here that returns an answer instead of throwing.
    return false;
  }

  public Entity getPrototype(Entity colorCoding) {
    if (EntityOperations.equals(colorCoding, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public static Entity constructor() {
    // Creates the entity through the instance registered in run.
    return ((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static boolean isProjectBasedColorCoding(Entity agile) {
    // No color coding means not project-based; otherwise the call goes to the handler found for
    // the coding under the CardColorCoding type name, with the coding as its argument.
    return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), null) ? false : ((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), "CardColorCoding")).isProjectBased(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"));
  }
}
