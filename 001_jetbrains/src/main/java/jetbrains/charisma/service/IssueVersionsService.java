/*
 * Reads and writes the fix-version and affected-version values of issues, and the version bundles
 * behind those two fields in a project. Methods first resolve the project's field through a
 * supplied-field bean fetched by name from ServiceLocator, always passing create=false, then work
 * either through the field's "bundle" and that bundle's "children" or through the field's
 * "prototype" for per-issue values. Lookups answer with an empty "Field" query when a field is not
 * bundle-backed, and the setters return silently when the field is missing. New versions are added
 * to a field's bundle only when no child already carries the same name.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.predefined.IssueAffectedVersionsSubbliedField;
import jetbrains.charisma.customfields.predefined.IssueFixVersionsSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueVersionsSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueVersionsService {
  public IssueVersionsService() {
  }

  /**
   * Returns the versions offered by either field of the project. With neither bundle the result is
   * empty, and with one bundle it is that bundle's elements. With both, a shared bundle is listed
   * once, while two different bundles give the fix children followed by the affected children,
   * concatenated without removing duplicates.
   */
  public static Iterable<Entity> getProjectVersions(Entity projectField) {
    Entity affectedField = getAffectedVersionsField(projectField, false);
    Entity fixedField = getFixVersionsField(projectField, false);
    Entity affectedBundle = null;
    Entity fixedBundle = null;
    // A field that is not a BundleProjectCustomField leaves its bundle null, and the branches
    // below read null as "no versions from this field".
    if (DnqUtils._instanceOf(affectedField, "BundleProjectCustomField")) {
      affectedBundle = AssociationSemantics.getToOne(DnqUtils.cast(affectedField, "BundleProjectCustomField"), "bundle");
    }
    if (DnqUtils._instanceOf(fixedField, "BundleProjectCustomField")) {
      fixedBundle = AssociationSemantics.getToOne(DnqUtils.cast(fixedField, "BundleProjectCustomField"), "bundle");
    }
    if (EntityOperations.equals(fixedBundle, null)) {
      if (EntityOperations.equals(affectedBundle, null)) {
        return QueryOperations.empty("Field");
      } else {
        return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(affectedBundle, "FieldBundle")).getElements(affectedBundle);
      }
    } else {
      if (EntityOperations.equals(affectedBundle, null)) {
        return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(fixedBundle, "FieldBundle")).getElements(fixedBundle);
      } else {
        // Fix and affected may point at one bundle; returning its elements once keeps each version
        // from appearing twice.
        if (EntityOperations.equals(fixedBundle, affectedBundle)) {
          return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(fixedBundle, "FieldBundle")).getElements(fixedBundle);
        } else {
          return QueryOperations.concat(AssociationSemantics.getToMany(fixedBundle, "children"), AssociationSemantics.getToMany(affectedBundle, "children"));
        }
      }
    }
  }

  /**
   * Children of the affected-versions bundle, or an empty typed query rather than null, so callers
   * can iterate either way.
   */
  public static Iterable<Entity> getAffectedVersions(Entity projectField) {
    Entity affectedField = getAffectedVersionsField(projectField, false);
    if (DnqUtils._instanceOf(affectedField, "BundleProjectCustomField")) {
      return AssociationSemantics.getToMany(AssociationSemantics.getToOne(DnqUtils.cast(affectedField, "BundleProjectCustomField"), "bundle"), "children");
    } else {
      return QueryOperations.empty("Field");
    }
  }

  /**
   * Same as getAffectedVersions but for the fix-versions field.
   */
  public static Iterable<Entity> getFixedVersions(Entity projectField) {
    Entity fixedField = getFixVersionsField(projectField, false);
    if (DnqUtils._instanceOf(fixedField, "BundleProjectCustomField")) {
      return AssociationSemantics.getToMany(AssociationSemantics.getToOne(DnqUtils.cast(fixedField, "BundleProjectCustomField"), "bundle"), "children");
    } else {
      return QueryOperations.empty("Field");
    }
  }

  /**
   * Reads the issue's current values through the fix field's prototype and casts each one to
   * ProjectVersion lazily in select. It assumes the project has a fix-versions field, since the
   * prototype is read without a check.
   */
  public static Iterable<Entity> getIssueFixedVersions(Entity issue) {
    Entity fixedField = getFixVersionsField(AssociationSemantics.getToOne(issue, "project"), false);
    return Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fixedField, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(fixedField, "prototype"))).select(new ISelector<Object, Entity>() {
      public Entity select(Object e) {
        return DnqUtils.cast(e, "ProjectVersion");
      }
    });
  }

  /**
   * Appends by reading the current values, concatenating the single new version, and writing the
   * whole sequence back with setValues. The sequence passed on is not de-duplicated, so a version
   * already present is listed twice.
   */
  public static void addIssueFixedVersion(Entity issue, Entity version) {
    Entity fixedField = getFixVersionsField(AssociationSemantics.getToOne(issue, "project"), false);
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fixedField, "prototype"), "CustomFieldPrototype")).setValues(issue, Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fixedField, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(fixedField, "prototype"))).concat(Sequence.fromIterable(Sequence.singleton(version))), AssociationSemantics.getToOne(fixedField, "prototype"));
  }

  /**
   * The create flag is forwarded to getProjectField; all callers in this class pass false.
   */
  public static Entity getAffectedVersionsField(Entity projectField, boolean create) {
    return ((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")).getProjectField(projectField, create);
  }

  public static Entity getFixVersionsField(Entity projectField, boolean create) {
    return ((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")).getProjectField(projectField, create);
  }

  /**
   * Replaces all fix versions of the issue with the versions named, converted through toVersions
   * with the fix-versions bean. createNewVersion is forwarded to createValueFromString for each
   * name.
   */
  public static void setFixedVersions(Entity issue, Iterable<String> versionNames, boolean createNewVersion) {
    Entity fixedField = getFixVersionsField(AssociationSemantics.getToOne(issue, "project"), false);
    // A project without a fix-versions field leaves the issue unchanged.
    if (EntityOperations.equals(fixedField, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fixedField, "prototype"), "CustomFieldPrototype")).setValues(issue, toVersions(((IssueFixVersionsSuppliedField) ServiceLocator.getBean("issueFixVersions")), fixedField, versionNames, createNewVersion), AssociationSemantics.getToOne(fixedField, "prototype"));
  }

  /**
   * Mirror of the name-based setFixedVersions for the affected-versions field and bean.
   */
  public static void setAffectedVersions(Entity issue, Iterable<String> versionNames, boolean createNewVersion) {
    Entity affectedField = getAffectedVersionsField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(affectedField, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(affectedField, "prototype"), "CustomFieldPrototype")).setValues(issue, toVersions(((IssueAffectedVersionsSubbliedField) ServiceLocator.getBean("issueAffectedVersions")), affectedField, versionNames, createNewVersion), AssociationSemantics.getToOne(affectedField, "prototype"));
  }

  /**
   * Takes already-resolved values and hands them straight to setValues, so no name lookup or
   * creation happens.
   */
  public static void setAffectedVersions(Entity issue, Iterable<Object> versions) {
    Entity affectedField = getAffectedVersionsField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(affectedField, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(affectedField, "prototype"), "CustomFieldPrototype")).setValues(issue, versions, AssociationSemantics.getToOne(affectedField, "prototype"));
  }

  public static void setFixedVersions(Entity issue, Iterable<Object> versions) {
    Entity fixedField = getFixVersionsField(AssociationSemantics.getToOne(issue, "project"), false);
    if (EntityOperations.equals(fixedField, null)) {
      return;
    }
    ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(fixedField, "prototype"), "CustomFieldPrototype")).setValues(issue, versions, AssociationSemantics.getToOne(fixedField, "prototype"));
  }

  /**
   * Converts the names in order, one value per name, keeping duplicates. An empty name list yields
   * an empty list, which the setters then write as the issue's full value set.
   */
  private static Iterable<Object> toVersions(IssueVersionsSuppliedField versionField, Entity projectField, Iterable<String> names, boolean createNew) {
    List<Object> versions = new ArrayList<Object>();
    for (String name : Sequence.fromIterable(names)) {
      versions.add(versionField.createValueFromString(projectField, name, createNew));
    }
    return versions;
  }

  /**
   * Defaults: description "no description", no release date, neither released nor archived.
   */
  public static Entity createFixedProjectVersion(Entity projectField, String versionName) {
    return createFixedProjectVersion(projectField, versionName, "no description", null, false, false);
  }

  /**
   * Returns null both when the fix field is not bundle-backed and when the name is already taken,
   * so callers cannot tell these two cases apart.
   */
  public static Entity createFixedProjectVersion(Entity projectField, String versionName, String description, Long releaseDate, boolean released, boolean archived) {
    Entity fixedField = getFixVersionsField(projectField, false);
    if (DnqUtils._instanceOf(fixedField, "BundleProjectCustomField")) {
      return createVersionInBundle(projectField, AssociationSemantics.getToOne(DnqUtils.cast(fixedField, "BundleProjectCustomField"), "bundle"), versionName, description, releaseDate, released, archived);
    } else {
      return null;
    }
  }

  public static Entity createAffectedProjectVersion(Entity projectField, String versionName, String description, Long releaseDate, boolean released, boolean archived) {
    Entity fixedField = getAffectedVersionsField(projectField, false);
    if (DnqUtils._instanceOf(fixedField, "BundleProjectCustomField")) {
      return createVersionInBundle(projectField, AssociationSemantics.getToOne(DnqUtils.cast(fixedField, "BundleProjectCustomField"), "bundle"), versionName, description, releaseDate, released, archived);
    } else {
      return null;
    }
  }

  /**
   * Creates the element through the bundle. For example, asking for "2.0" when the bundle already
   * has a child named "2.0" returns null and changes nothing. Otherwise the new element gets the
   * description, plus date and flags if it is a ProjectVersion.
   */
  private static Entity createVersionInBundle(Entity projectField, Entity bundle, String versionName, String description, Long releaseDate, boolean released, boolean archived) {
    // a version with this name already exists in the bundle
    Iterable<Entity> sameNameFields = QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", versionName));
    if (!(QueryOperations.isEmpty(sameNameFields))) {
      return null;
    }
    Entity version = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(versionName, bundle);
    // The description is set on any element type, while the fields below apply only to
    // ProjectVersion elements.
    PrimitiveAssociationSemantics.set(version, "description", description, String.class);
    if (DnqUtils._instanceOf(version, "ProjectVersion")) {
      Entity projectVersion = DnqUtils.cast(version, "ProjectVersion");
      // releaseDate is a boxed Long and may be null, as the short overload passes.
      PrimitiveAssociationSemantics.set(projectVersion, "releaseDate", releaseDate);
      PrimitiveAssociationSemantics.set(projectVersion, "released", Boolean.valueOf(released), Boolean.class);
      PrimitiveAssociationSemantics.set(projectVersion, "archived", Boolean.valueOf(archived), Boolean.class);
    }
    return version;
  }
}
