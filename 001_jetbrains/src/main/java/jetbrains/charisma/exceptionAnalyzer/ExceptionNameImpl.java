/*
 * Creates ExceptionName entities holding a single name string. run registers this instance under
 * the "ExceptionName" type, and the static constructor relies on that registration to find the
 * instance that builds the entity.
 */
package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExceptionNameImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ExceptionName";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The base constructor creates the entity before its name property is set.
   */
  protected Entity _constructor(String name, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  public static Entity constructor(String name) {
    return ((ExceptionNameImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }
}
