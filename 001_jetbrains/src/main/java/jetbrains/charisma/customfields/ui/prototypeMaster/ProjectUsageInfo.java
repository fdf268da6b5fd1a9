/*
 * Gathers the projects that use one custom field prototype, together with its name and display
 * name. A null prototype gives an empty Project query and empty strings. All of these values are
 * read once in the constructor, so later changes to the entity do not show up.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectUsageInfo {

  /**
   * The projects that use the prototype, fetched once; getEditableProjects filters this same
   * sequence.
   */
  private Iterable<Entity> used;

  private String myPrototypeName;
  private String myPrototypePresentation;

  public ProjectUsageInfo(Entity prototype) {
    used = EntityOperations.equals(prototype, null) ? QueryOperations.empty("Project") : ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjects(prototype);
    setPrototypeName(EntityOperations.equals(prototype, null) ? "" : PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    // The localized name when it is set, otherwise the name.
    myPrototypePresentation = (EntityOperations.equals(prototype, null) ? "" : ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getNamePresentation(prototype));
  }


  /**
   * Returns a filtered view that keeps only the used projects whose isEditAccessible check passes
   * for that project entity.
   */
  public Iterable<Entity> getEditableProjects() {
    return Sequence.<Entity>fromIterable((used)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isEditAccessible(it);
      }
    });
  }

  /**
   * Returned unfiltered, so it also includes projects that the editable view leaves out.
   */
  public Iterable<Entity> getUsedProjects() {
    return used;
  }

  public String getPrototypeName() {
    return myPrototypeName;
  }

  private void setPrototypeName(String value) {
    myPrototypeName = value;
  }

  public String getPrototypePresentation() {
    return myPrototypePresentation;
  }
}
