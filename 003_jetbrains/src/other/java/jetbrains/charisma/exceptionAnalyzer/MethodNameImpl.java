/*
 * Creates or reuses a MethodName entity and stores its name; run registers this class for that
 * entity type.
 */
package jetbrains.charisma.exceptionAnalyzer;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MethodNameImpl extends BasePersistentClass {
  public void run() {
    DnqUtils.setPersistentClassInstance("MethodName", this);
  }

  public static Entity constructor(String name, final Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("MethodName");

    } else {
      entity = _entity;
    }
    // The name is written whether the entity is new or passed in, replacing any earlier value.
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }
}
