/*
 * Holds the behavior for CustomFieldInstance entities, which link a field to an issue and hold its
 * values. run registers the handler, and the getters read the values link. getPresentation joins
 * the text of each value, and constructor ties a given or new instance to both the field and the
 * issue.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomFieldInstanceImpl extends BasePersistentClassImpl {
  
  
  public CustomFieldInstanceImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("CustomFieldInstance", this);
  }
  
  
  public Entity getFirstValue(Entity val) {
    return QueryOperations.<Entity>getFirst(new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(val, "values")));
    
  }
  public Iterable<Entity> getValues(Entity val) {
    return new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(val, "values"));
    
  }
  /**
   * Joins the toString of each value, taken from the registered CustomFieldValue handler, with ",
   * ". For example, values A and B give "A, B", and no values give "undefined".
   */
  public String getPresentation(Entity val) {
    boolean firstValue = true;
    StringBuilder result = new StringBuilder();
    for (Entity cfv : new StaticTypedIterableDecorator("CustomFieldValue", AssociationSemantics.getToMany(val, "values"))) {
      if (!(firstValue)) {
        result.append(", ");
      }
      result.append(((CustomFieldValueImpl) DnqUtils.getPersistentClassInstance(cfv, "CustomFieldValue")).toString(cfv));
      firstValue = false;
    }
    if (firstValue) {
      result.append("undefined");
    }
    return result.toString();
    
  }
  public static Entity constructor(Entity field, Entity issue, Entity entity) {
    Entity result = entity;
    if (EntityOperations.equals(result, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("CustomFieldInstance");
    }
    DirectedAssociationSemantics.setToOne(result, "field", field);
    // Sets both ends of the issue link: the instance is added to issue.customFields, and its issue
    // end points at the given issue.
    UndirectedAssociationSemantics.setManyToOne(issue, "customFields", "issue", result);
    return result;
    
  }
}
