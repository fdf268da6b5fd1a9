/*
 * Holds the state of the prototype wizard: where the prototype is used, its editable settings and
 * the current modification strategy. The constructor picks the first strategy. With no prototype
 * it is creation. A prototype used in fewer than two projects gets a plain edit, and one used in
 * more gets UncertainStrategy until the affected projects are known. setAffectedProjects then
 * chooses between cloning and editing, and apply passes the prototype info to whichever strategy
 * is current.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class CustomFieldPrototypeMasterInfo {
  private ProjectUsageInfo myProjectUsageInfo;
  private ModifiablePrototypeInfo myPrototypeInfo;
  private ModificationStrategy myStrategy;

  public CustomFieldPrototypeMasterInfo(final Entity prototype) {
    this.setProjectUsageInfo(new ProjectUsageInfo(prototype));
    this.setPrototypeInfo(new ModifiablePrototypeInfo(prototype));
    if (EntityOperations.equals(prototype, (null))) {
      this.setStrategy(new CreateStrategy());
    } else {
      int usedInNumber = QueryOperations.getSize(this.getProjectUsageInfo().getUsedProjects());
      // For example, a prototype used in 1 project gets NoAffectedEditStrategy, while one used in
      // 3 waits for a choice of projects.
      this.setStrategy((usedInNumber < 2) ? new NoAffectedEditStrategy(prototype) : new UncertainStrategy());
    }
  }

  public void setAffectedProjects(Iterable<Entity> affected) {
    int usedInNumber = QueryOperations.getSize(this.getProjectUsageInfo().getUsedProjects());
    int affectedNumber = QueryOperations.getSize(affected);
    // A clone is needed only for a proper, non-empty subset. With 5 projects using the prototype,
    // choosing 2 clones, while choosing 5 or 0 edits the shared prototype.
    boolean needClone = affectedNumber < usedInNumber && affectedNumber > 0;
    this.setStrategy((needClone) ? new CloneStrategy(this.getPrototypeInfo().getPrototype(), affected) : new EditStrategy(this.getPrototypeInfo().getPrototype()));
  }

  public void apply() throws MasterException {
    this.getStrategy().applyFor(this.getPrototypeInfo());
  }

  public Entity getPrototype() {
    return this.getPrototypeInfo().getPrototype();
  }

  public boolean isOutdatedFor(Entity field) {
    Entity oldPrototype = this.getPrototype();
    Entity newPrototype = AssociationSemantics.getToOne(field, "prototype");
    // The info is outdated if it has no prototype, the prototype was removed, the field now points
    // to another prototype, or the prototype info reports an outdated type.
    return EntityOperations.equals(oldPrototype, (null)) || EntityOperations.isRemoved(oldPrototype) || !(EntityOperations.equals(newPrototype, oldPrototype)) || this.getPrototypeInfo().isOutdatedType();
  }

  public ProjectUsageInfo getProjectUsageInfo() {
    return myProjectUsageInfo;
  }

  private void setProjectUsageInfo(ProjectUsageInfo value) {
    myProjectUsageInfo = value;
  }

  public ModifiablePrototypeInfo getPrototypeInfo() {
    return myPrototypeInfo;
  }

  private void setPrototypeInfo(ModifiablePrototypeInfo value) {
    myPrototypeInfo = value;
  }

  public ModificationStrategy getStrategy() {
    return myStrategy;
  }

  public void setStrategy(ModificationStrategy value) {
    myStrategy = value;
  }
}
