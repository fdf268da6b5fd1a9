/*
 * Persistent-class handler for Exception entities, whose main logic is cleanup on deletion. run
 * registers this instance under the "Exception" type, and the static constructor later fetches
 * that instance to create an entity.
 */
package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExceptionImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Exception";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String exceptionName, String[] stackTrace, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Deleting an exception also removes its shared ExceptionName and each stack trace element's
   * MethodName, but only when nothing else still points to them. The counts run before
   * super.destructor, while the entity being deleted is still counted, so a size of 1 means it is
   * the last holder. Two exceptions with the same name give 2, and the name survives; deleting the
   * second then finds 1 and removes it.
   */
  public void destructor(Entity entity) {
    if (QueryOperations.getSize(QueryOperations.query(null, "Exception", new LinkEqual("exceptionName", AssociationSemantics.getToOne(entity, "exceptionName")))) == 1) {
      EntityOperations.remove(AssociationSemantics.getToOne(entity, "exceptionName"));
    }
    for (Entity stackTraceElement : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "stackTraceElements"))) {
      if (QueryOperations.getSize(QueryOperations.query(null, "StackTraceElement", new LinkEqual("methodName", AssociationSemantics.getToOne(stackTraceElement, "methodName")))) == 1) {
        EntityOperations.remove(AssociationSemantics.getToOne(stackTraceElement, "methodName"));
      }
    }
    super.destructor(entity);
  }

  public static Entity constructor(String exceptionName, String[] stackTrace) {
    return ((ExceptionImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(exceptionName, stackTrace, __ENTITY_TYPE__);
  }
}
