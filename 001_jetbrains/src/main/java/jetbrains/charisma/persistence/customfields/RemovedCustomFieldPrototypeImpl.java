package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RemovedCustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {
  private static String __ENTITY_TYPE__ = "RemovedCustomFieldPrototype";

  public RemovedCustomFieldPrototypeImpl() {
    super();
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(Entity prototype, String _entityType_) {
    final Entity result = super._constructor(prototype, _entityType_);

    // removed prototypes get a negative ordinal derived from the original one
    PrimitiveAssociationSemantics.set(result, "ordinal", Integer.valueOf(-((Integer) PrimitiveAssociationSemantics.get(prototype, "ordinal", Integer.class, null)).intValue() - 1), Integer.class);
    Sequence.<Entity>fromIterable(QueryOperations.query(null, "Project", new LinkEqual("prototypes", prototype))).visitAll(new IVisitor<Entity>() {
      @Override
      public void visit(Entity project) {
        DirectedAssociationSemantics.createToMany(project, "prototypes", result);
      }
    });

    return result;
  }

  public static Entity constructor(Entity prototype) {
    return ((RemovedCustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(prototype, __ENTITY_TYPE__);
  }

}
