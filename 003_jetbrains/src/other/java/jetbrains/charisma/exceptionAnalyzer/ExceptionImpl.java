/*
 * Persistent class for Exception entities in the DNQ store. Its destructor removes the
 * ExceptionName linked to the exception, and the MethodName linked to each of its stack trace
 * elements, when no other entity of the same type refers to them. It then runs the base
 * destructor. constructor only chooses which entity to return.
 */
package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExceptionImpl extends BasePersistentClass {
  public void run() {
    // Registers this object as the persistent-class instance for the Exception entity type.
    DnqUtils.setPersistentClassInstance("Exception", this);
  }

  @Override
  public void destructor(Entity _thisEntity) {
    // A count of exactly one means only this exception links to that name, so the name is removed;
    // a name shared by other exceptions is kept.
    if (QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Exception", new QueryTree.LinkEqual("exceptionName", AssociationSemantics.getToOne(_thisEntity, "exceptionName")))) == 1) {
      EntityOperations.remove(AssociationSemantics.getToOne(_thisEntity, "exceptionName"));
    }
    for (Entity stackTraceElement : new StaticTypedIterableDecorator("StackTraceElement", AssociationSemantics.getToMany(_thisEntity, "stackTraceElements"))) {
      // The same rule applies to each stack trace element: its method name is removed only if that
      // element is the name's sole StackTraceElement user.
      if (QueryOperations.getSize(new TreeKeepingEntityIterable(null, "StackTraceElement", new QueryTree.LinkEqual("methodName", AssociationSemantics.getToOne(stackTraceElement, "methodName")))) == 1) {
        EntityOperations.remove(AssociationSemantics.getToOne(stackTraceElement, "methodName"));
      }
    }
    // The base destructor runs after the linked names have been checked.
    super.destructor(_thisEntity);
  }

  /**
   * Returns _entity when one is given, otherwise a new Exception in the current transient session;
   * no fields are set here.
   */
  public static Entity constructor(String name, String[] stackTraceNames, final Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Exception");

    } else {
      entity = _entity;
    }
    return entity;
  }
}
