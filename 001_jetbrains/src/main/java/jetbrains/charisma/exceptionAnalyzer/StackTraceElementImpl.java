/*
 * Creates StackTraceElement entities that pair a method name with a line number. run registers
 * this instance under its type string, and the static constructor looks it up before delegating to
 * _constructor.
 */
package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StackTraceElementImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "StackTraceElement";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Every call builds a new MethodName entity through MethodNameImpl.constructor and links it as
   * methodName. The int line number is stored boxed as an Integer property.
   */
  protected Entity _constructor(String methodName, int lineNumber, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "methodName", MethodNameImpl.constructor(methodName));
    PrimitiveAssociationSemantics.set(entity, "lineNumber", lineNumber, Integer.class);
    return entity;
  }

  public static Entity constructor(String methodName, int lineNumber) {
    return ((StackTraceElementImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(methodName, lineNumber, __ENTITY_TYPE__);
  }
}
