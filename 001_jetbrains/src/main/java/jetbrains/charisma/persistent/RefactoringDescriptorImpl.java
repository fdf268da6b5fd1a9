/*
 * Creates RefactoringDescriptor entities that carry a uid. run registers this instance as the
 * persistent class for the entity type. The static constructor later looks that instance up and
 * delegates to _constructor, so run must have been called first. _constructor builds the base
 * entity and then stores the uid as a String property named "uid".
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class "RefactoringDescriptor": the record that the data refactoring with this uid
 * has been applied, so that it is not applied again.
 */
public class RefactoringDescriptorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "RefactoringDescriptor";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String uid, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "uid", uid, String.class);
    return entity;
  }

  public static Entity constructor(String uid) {
    return ((RefactoringDescriptorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(uid, __ENTITY_TYPE__);
  }
}
