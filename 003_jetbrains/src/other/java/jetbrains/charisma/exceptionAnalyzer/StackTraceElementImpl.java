package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class StackTraceElementImpl extends BasePersistentClass {
  public void run() {
    DnqUtils.setPersistentClassInstance("StackTraceElement", this);
  }

  /**
   * With a null _entity, a new "StackTraceElement" is created in the current transient session;
   * otherwise the given entity is used. The method name is linked as a new "MethodName" and the
   * line number is stored.
   */
  public static Entity constructor(String methodNameValue, int lineNumber, final Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("StackTraceElement");

    } else {
      entity = _entity;
    }
    DirectedAssociationSemantics.setToOne(entity, "methodName", MethodNameImpl.constructor(methodNameValue, null));
    PrimitiveAssociationSemantics.set(entity, "lineNumber", lineNumber, Integer.class);
    return entity;
  }
}
