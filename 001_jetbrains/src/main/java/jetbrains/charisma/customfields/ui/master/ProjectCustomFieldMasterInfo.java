/*
 * Collects the selections for attaching a custom field to a project: a prototype, an optional
 * bundle and optional defaults. The setters cascade. Replacing the prototype clears and drops the
 * bundle and drops the defaults, and replacing the bundle drops the defaults, so later choices
 * never outlive the earlier ones they depend on. getProjectCustomField checks that the prototype
 * and project still exist, gets the project field from the prototype's type, and then applies the
 * bundle and the defaults in that order.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;

public class ProjectCustomFieldMasterInfo {
  private PrototypeInfo prototypeInfo;
  private BundleInfo bundleInfo;
  private DefaultsInfo defaultsInfo;
  private Entity project;

  /**
   * A null prototype leaves prototypeInfo null until setPrototypeInfo is called.
   */
  public ProjectCustomFieldMasterInfo(Entity prototype, Entity project) {
    this.project = project;
    if (!(EntityOperations.equals(prototype, null))) {
      prototypeInfo = new ExistingPrototypeInfo(prototype);
    }
  }

  public PrototypeInfo getPrototypeInfo() {
    return prototypeInfo;
  }

  public void setPrototypeInfo(PrototypeInfo newPrototypeInfo) {
    if (prototypeInfo != null) {
      prototypeInfo.clear();
    }
    if (bundleInfo != null) {
      bundleInfo.clear();
      bundleInfo = null;
    }
    defaultsInfo = null;
    prototypeInfo = newPrototypeInfo;
  }

  public BundleInfo getBundleInfo() {
    return bundleInfo;
  }

  public void setBundleInfo(BundleInfo newBundleInfo) {
    if (bundleInfo != null) {
      bundleInfo.clear();
    }
    defaultsInfo = null;
    bundleInfo = newBundleInfo;
  }

  public DefaultsInfo getDefaultsInfo() {
    return defaultsInfo;
  }

  public void setDefaultsInfo(DefaultsInfo newDefaultsInfo) {
    defaultsInfo = newDefaultsInfo;
  }

  public Entity getProjectCustomField() throws MasterException {
    // Requires a prototype to have been chosen, because prototypeInfo is dereferenced without a
    // null check.
    PrototypeInfo prototypeInfo = getPrototypeInfo();
    Entity prototype = prototypeInfo.getPrototype();
    if (EntityOperations.isRemoved(prototype)) {
      throw new MasterException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectCustomFieldMasterInfo.Prototype_was_removed"));
    }
    if (EntityOperations.isRemoved(this.project)) {
      throw new ProjectWasRemovedException();
    }
    Entity projectField = prototypeInfo.getType().getProjectCustomField(this.project, prototype);
    if (this.bundleInfo != null) {
      this.bundleInfo.apply(projectField);
    }
    if (this.defaultsInfo != null) {
      this.defaultsInfo.apply(projectField);
    }
    return projectField;
  }

  public Entity getProject() {
    return project;
  }

  public void setProject(Entity newProject) {
    project = newProject;
  }

  /**
   * Unlike getProjectCustomField, this tolerates a null project and unset prototype or bundle
   * info. It only checks what has been set.
   */
  public void checkRemoved() throws MasterException {
    if (!(EntityOperations.equals(this.project, null)) && EntityOperations.isRemoved(this.project)) {
      throw new ProjectWasRemovedException();
    }
    if (this.prototypeInfo != null) {
      this.prototypeInfo.checkRemoved();
    }
    if (this.bundleInfo != null) {
      this.bundleInfo.checkRemoved();
    }
  }

  /**
   * When a new bundle is pending, existing bundles with the same name are excluded. Otherwise the
   * list is returned unchanged.
   */
  public Iterable<Entity> filterBundles(Iterable<Entity> bundles) {
    if (this.bundleInfo != null && this.bundleInfo.willCreateNew()) {
      return QueryOperations.query(bundles, "Bundle", new UnaryNot(new PropertyEqual("name", this.bundleInfo.getName())));
    }
    return bundles;
  }
}
