/*
 * Card color coding that takes its colors from a custom field prototype held in the "prototype"
 * link. run registers this instance for its entity type, which the static constructor then looks
 * up to build new entities. getCSSCardClass resolves the prototype to the custom field of the
 * issue's project and asks that field for a CSS class. findOrCreate builds a querying creator that
 * can narrow existing codings by prototype before creating one.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class FieldBasedColorCodingImpl extends CardColorCodingImpl {
  private static String __ENTITY_TYPE__ = "FieldBasedColorCoding";

  public FieldBasedColorCodingImpl() {
    super();
  }

  public void run() {
    // The static constructor finds this instance by entity type, so run must have been called
    // before it is used.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity prototype, String entityType) {
    // The superclass creates the entity of the given type, then the prototype link is set on it.
    final Entity entity = super._constructor(entityType);
    DirectedAssociationSemantics.setToOne(entity, "prototype", prototype);
    return entity;
  }

  public String getCSSCardClass(Entity issue, Entity entity) {
    final Entity field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(entity, "prototype"));
    // Only a bundle-based project field yields a class; a prototype not attached to the issue's
    // project, or attached as another kind of field, gives the empty string.
    if (!EntityOperations.equals(field, null) && DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(field, "BundleProjectCustomField"), "ProjectCustomField")).getCssClass(issue, DnqUtils.cast(field, "BundleProjectCustomField"));
    } else {
      return "";
    }
  }

  public Entity getPrototype(Entity entity) {
    return AssociationSemantics.getToOne(entity, "prototype");
  }

  public ColorCodingWrapper getWrapper(Entity entity) {
    // The wrapper's string id will be the prototype's entity id, matching what getColorCoding
    // parses.
    return new ColorCodingWrapper(AssociationSemantics.getToOne(entity, "prototype"));
  }

  public static Entity constructor(Entity prototype) {
    return ((FieldBasedColorCodingImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(prototype, __ENTITY_TYPE__);

  }

  /**
   * Wraps the base creator: the base query is narrowed by the prototype link only when "prototype"
   * is among the queried parameters, and created sets the link after the base creator's own setup.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final Entity prototype, Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("prototype")) {
          result = QueryOperations.query((Iterable) result, "FieldBasedColorCoding", new LinkEqual("prototype", prototype));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        parent.created(entity);
        DirectedAssociationSemantics.setToOne(entity, "prototype", prototype);
      }
    };
  }

  public static Entity findOrCreate(Entity prototype, String[] queriedParams) {
    // The parameter names are turned into a set, so the prototype filter applies only when the
    // caller lists "prototype".
    return FieldBasedColorCodingImpl.getEntityCreator(__ENTITY_TYPE__, prototype, BasePersistentClassImpl.buildSet(queriedParams)).create();

  }
}
