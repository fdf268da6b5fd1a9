/*
 * Holds the base behavior for comment entities, and run registers it as the BaseComment handler.
 * Text is required through isCommentTextRequired, and getAuthor and getIssue throw, so concrete
 * comment types must supply them. It also copies text, permitted group and timestamps between
 * comments, and its two constructors fill a given or new entity.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseCommentImpl extends BasePersistentClass {
  

  public BaseCommentImpl() {
    super();
  }

  public void run() {
    
    DnqUtils.setPersistentClassInstance("BaseComment", this);
    
  }

  @Override
  public boolean isPropertyRequired(String name, Entity entity){
    // Looks up the registered handler for the entity instead of calling its own method, so a
    // handler registered for BaseComment can make text optional. Every other property is reported
    // as not required.
    if (name.equals("text")) return ((BaseCommentImpl) DnqUtils.getPersistentClassInstance(entity, "BaseComment")).isCommentTextRequired(entity);
    return false;
  }

  public Entity getAuthor(Entity entity) {
    
    // A null entity gets a NullPointerException with a hint. Any other entity still ends in
    // UnsupportedOperationException.
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  public Entity getIssue(Entity entity) {
    
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
  public boolean isCommentTextRequired(Entity entity) {
    
    return true;
  }
  public boolean isPreviewEnabled(Entity entity) {
    
    return false;
  }
  public void setPreviewEnabled(boolean toSet, Entity entity) {
  }
  public void copy(Entity entity, Entity otherEntity) {
    
    // Overwrites the target's text, permittedGroup, created and updated with the source's values.
    // Other fields of otherEntity are left unchanged.
    PrimitiveAssociationSemantics.setBlob(otherEntity, "text", PrimitiveAssociationSemantics.getBlobAsString(entity, "text"));
    DirectedAssociationSemantics.setToOne(otherEntity, "permittedGroup", AssociationSemantics.<Entity>getToOne(entity, "permittedGroup"));
    PrimitiveAssociationSemantics.set(otherEntity, "created", (Long) PrimitiveAssociationSemantics.get(entity, "created", null));
    PrimitiveAssociationSemantics.set(otherEntity, "updated", (Long) PrimitiveAssociationSemantics.get(entity, "updated", null));
    
  }
  public static Entity constructor(String text, Entity entity) {
    Entity result = entity;
    if (EntityOperations.equals(result, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("BaseComment");
    }
    // Stamps created with the current time in milliseconds. The overload below takes created from
    // the caller instead.
    PrimitiveAssociationSemantics.set(result, "created", Long.valueOf(System.currentTimeMillis()));
    PrimitiveAssociationSemantics.setBlob(result, "text", text);
    return result;
    
  }
  public static Entity constructor(String text, Long created, Entity entity) {
    Entity result = entity;
    if (EntityOperations.equals(result, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("BaseComment");
    }
    PrimitiveAssociationSemantics.set(result, "created", created);
    PrimitiveAssociationSemantics.setBlob(result, "text", text);
    return result;
    
  }
}
