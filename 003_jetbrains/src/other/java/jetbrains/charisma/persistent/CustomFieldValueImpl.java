/*
 * Registers itself as the CustomFieldValue handler. Its toString yields "!unknown!" for any value,
 * and its constructor reuses or creates an entity without setting any property.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldValueImpl extends BasePersistentClassImpl {
  
  
  public CustomFieldValueImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("CustomFieldValue", this);
  }
  
  @Override
  public String toString(Entity value) {
    return "!unknown!";
    
  }
  public static Entity constructor(Entity entity) {
    Entity result = entity;
    if (EntityOperations.equals(result, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("CustomFieldValue");
    }
    return result;
    
  }
}
