/*
 * Models an issue key made of a project reference and a number within that project, and renders it
 * as text. The static constructor() goes through the instance that run() registered, and
 * _constructor sets both the project and the number.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueKeyImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueKey";

  public IssueKeyImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity project, long numberInProject, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    PrimitiveAssociationSemantics.set(entity, "numberInProject", numberInProject, Long.class);
    return entity;
  }

  /**
   * Writes the same text as getId straight into builder; for example, a project shortName ABC with
   * numberInProject 42 appends ABC-42.
   */
  public void appendId(final StringBuilder builder, final Entity entity) {
    builder.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null));
    builder.append('-');
    builder.append((Object) PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null));
  }

  /**
   * Joins the project's shortName and numberInProject with a dash into one new String.
   */
  public String getId(final Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "shortName", String.class, null) + '-' + PrimitiveAssociationSemantics.get(entity, "numberInProject", Long.class, null);
  }

  public static Entity constructor(Entity project, long numberInProject) {
    return ((IssueKeyImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(project, numberInProject, __ENTITY_TYPE__);
  }
}
