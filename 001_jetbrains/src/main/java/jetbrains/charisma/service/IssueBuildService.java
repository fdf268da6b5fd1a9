/*
 * Static helpers for a project's fix-build field, supplied by the issueFixBuild bean.
 * getFixBuildField resolves that field and can create it. Listing builds and checking editability
 * both require the field to be a BundleProjectCustomField and read its bundle. createBuild and
 * setFixedInBuild turn a build name into a field value through the bean's createValueFromString.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueBuildSuppliedField;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueBuildService {
  public static Entity getFixBuildField(final Entity _this, boolean createIfNull) {
    return ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).getProjectField(_this, createIfNull);
  }

  /**
   * Returns the bundle's values as sorted by FieldBundle.getSorted. Yields an empty Field query
   * when there is no bundle-type field.
   */
  public static Iterable<Entity> getProjectBuilds(final Entity _this) {
    Entity projectCustomField = getFixBuildField(_this, false);
    if (DnqUtils._instanceOf(projectCustomField, "BundleProjectCustomField")) {
      return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(projectCustomField, "BundleProjectCustomField"), "bundle"), "FieldBundle")).getSorted(AssociationSemantics.<Entity>getToOne(DnqUtils.<Entity>cast(projectCustomField, "BundleProjectCustomField"), "bundle"));
    }
    return QueryOperations.<Entity>empty("Field");
  }

  public static Object createBuild(final Entity _this, final String buildName) {
    // Passes true both when resolving the field, so it is created if missing, and to
    // createValueFromString, whose matching parameter setFixedInBuild names createIfNotExists.
    return ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).createValueFromString(getFixBuildField(_this, true), buildName, true);
  }

  public static Object createBuild(final Entity _this, final String buildName, final Long assembleDate) {
    // assembleDate is stored only when the created value is a Build entity. Any other result is
    // returned unchanged, and a null assembleDate is passed straight through.
    Object build = createBuild(_this, buildName);
    if (DnqUtils._instanceOf(build, "Build")) {
      PrimitiveAssociationSemantics.set(DnqUtils.<Entity>cast(build, "Build"), "assembleDate", assembleDate);
    }
    return build;
  }

  public static void setFixedInBuild(final Entity _this, final String buildName, boolean createIfNotExists) {
    // _this is an issue here; its project is used to find the field, which is not created. If the
    // project has no such field, the method returns without changing the issue.
    Entity project = AssociationSemantics.<Entity>getToOne(_this, "project");
    Entity pcf = getFixBuildField(project, false);
    if (EntityOperations.equals(pcf, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(pcf, "prototype"), "CustomFieldPrototype")).setValue(_this, ((IssueBuildSuppliedField) ServiceLocator.getBean("issueFixBuild")).createValueFromString(pcf, buildName, createIfNotExists), AssociationSemantics.<Entity>getToOne(pcf, "prototype"));
  }

  /**
   * Returns false when the project has no bundle-type fix-build field; otherwise asks the bundle
   * whether it is editable.
   */
  public static boolean isFixedInBuildBundleAccessible(final Entity _this) {
    Entity pcf = getFixBuildField(_this, false);
    if (DnqUtils._instanceOf(pcf, "BundleProjectCustomField")) {
      Entity fixedInBuildField = DnqUtils.<Entity>cast(pcf, "BundleProjectCustomField");
      return ((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(fixedInBuildField, "bundle"), "Bundle")).isEditable(AssociationSemantics.<Entity>getToOne(fixedInBuildField, "bundle"));
    }
    return false;
  }
}
