/*
 * Holds the behavior for CustomField entities, and run registers this object as the handler for
 * that type. getAllProjectInstances gathers the field's instances across a project's issues, and
 * deleteAllProjectInstances removes them one by one. constructor sets the name on a given or
 * freshly created entity.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomFieldImpl extends BasePersistentClassImpl {
  
  
  public CustomFieldImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("CustomField", this);
  }
  
  
  public Entity getDomain(Entity field) {
    return null;
    
  }
  protected static Log log = LogFactory.getLog(CustomFieldImpl.class);
  
  /**
   * Flattens the customFields of every issue in the project and removes duplicates. It then wraps
   * the result as a TreeKeepingEntityIterable of type CustomFieldInstance, filtered by LinkEqual
   * so that only instances whose field link equals the given field are kept.
   */
  public Iterable<Entity> getAllProjectInstances(final Entity projectArg, Entity field) {
    return new TreeKeepingEntityIterable(QueryOperations.distinct(Sequence.<Entity>fromIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(projectArg, "issues"))).translate(new ITranslator2<Entity, Entity>() {

      public Iterable<Entity> translate(Entity it) {
        return new StaticTypedIterableDecorator("CustomFieldInstance", AssociationSemantics.getToMany(it, "customFields"));
      }
    })), "CustomFieldInstance", new QueryTree.LinkEqual("field", field));
  }
  
  public void deleteAllProjectInstances(final Entity projectArg, Entity field) {
    // Goes through the registered CustomField handler rather than this object, so whatever handler
    // is registered for the type supplies the instances. Each instance is logged at warn level and
    // then removed.
    Sequence.<Entity>fromIterable(((CustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "CustomField")).getAllProjectInstances(projectArg, field)).visitAll(new IVisitor<Entity>() {

      public void visit(Entity it) {
        if (log.isWarnEnabled()) {
          log.warn("delete" + it);
        }
        EntityOperations.remove(it);
      }
    });
  }
  public static Entity constructor(String name, Entity entity) {
    Entity result = entity;
    // A null entity argument means a new CustomField is created in the current transient session.
    // Otherwise the passed entity is reused, and only its name is set.
    if (EntityOperations.equals(result, null)) {
      result = DnqUtils.getCurrentTransientSession().newEntity("CustomField");
    }
    PrimitiveAssociationSemantics.set(result, "name", name, String.class);
    return result;
    
  }
}
