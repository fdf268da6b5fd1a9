/*
 * Adds a multi-version supplied field whose values live in project versions bundles, and migrates
 * older per-project version entities into those bundles. Creating bundles, creating values and
 * checking a bundle's type all go through ProjectVersionsBundle and FieldBundle persistent
 * classes. insertMissingValues reads old versions page by page. For each one it finds the field of
 * the version's project and adds a matching value to that field's bundle when the name is not
 * already there, copying release data across. checkValue accepts an old entity only when it
 * belongs to the same project as the issue.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.version.MultiVersionFieldType;
import jetbrains.charisma.customfields.complex.version.ProjectVersionImpl;
import jetbrains.charisma.customfields.complex.version.ProjectVersionsBundleImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueVersionsSuppliedField extends BaseBundleSuppliedField {

  @Override
  protected CustomFieldType getCustomFieldType() {
    // The type is fetched from the service locator on every call; the cast fails if the registered
    // bean is not a MultiVersionFieldType.
    return (MultiVersionFieldType) ServiceLocator.getBean("multiVersionFieldType");
  }

  @Override
  protected Entity createValue(String valueName, Entity bundle) {
    // Delegates to the bundle's FieldBundle persistent class, so the new element is created inside
    // the given bundle.
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(valueName, bundle);
  }

  @Override
  public String getDefaultValueName() {
    return null;
  }

  @Override
  public byte getAttachBundlePolicy() {
    return 1;
  }

  @Override
  protected boolean canHaveNullValue() {
    return true;
  }

  @Override
  public void insertMissingValues(String oldEntityNameProperty, Iterable<Entity> oldValues) {
    // The flag is cleared at the start of each pass and set again by any processed entity, so the
    // loop stops after the first pass that reads nothing.
    boolean goon = true;
    int entitesProcessed = 0;
    // processes the old values in batches of 1000, flushing after each one
    while (goon) {
      goon = false;
      // The count expression reduces to 1000, so each pass skips what is already done and takes
      // the next page. For example, the second pass skips 1000 and reads up to 1000 more. The page
      // is copied to a list before the body changes data.
      for (Entity version : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(oldValues, entitesProcessed), entitesProcessed + 1000 - entitesProcessed)).toListSequence()) {
        Entity project = AssociationSemantics.getToOne(version, "project");
        Entity field = DnqUtils.cast(getProjectField(project, true), "BundleProjectCustomField");
        String oldValueName = (String) PrimitiveAssociationSemantics.get(version, oldEntityNameProperty, String.class, null);
        String newValueName = getNewValueName(oldValueName);
        // Looks up a value with the converted name in the field's bundle; when one exists, nothing
        // is created, so reruns add no duplicates.
        Entity correspondingField = QueryOperations.getFirst(
            QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), "Field", new PropertyEqual("name", newValueName)));
        if (EntityOperations.equals(correspondingField, null)) {
          // The ordinal passed here, one above the bundle's highest, puts the value after existing
          // ones until the ordinal line below overwrites it.
          Entity projectVersion = ProjectVersionImpl.constructor(
              ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getHighestOrdinal(AssociationSemantics.getToOne(field, "bundle")) + 1,
              newValueName,
              DnqUtils.cast(AssociationSemantics.getToOne(field, "bundle"), "ProjectVersionsBundle"));
          // Missing old properties fall back to null, false, false, the empty string and 0.
          PrimitiveAssociationSemantics.set(projectVersion, "releaseDate", (Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null));
          PrimitiveAssociationSemantics.set(projectVersion, "released", (Boolean) PrimitiveAssociationSemantics.get(version, "released", Boolean.valueOf(false)), Boolean.class);
          PrimitiveAssociationSemantics.set(projectVersion, "archived", (Boolean) PrimitiveAssociationSemantics.get(version, "archived", Boolean.valueOf(false)), Boolean.class);
          PrimitiveAssociationSemantics.set(projectVersion, "description", (String) PrimitiveAssociationSemantics.get(version, "description", ""), String.class);
          // Replaces the constructor's ordinal with the version's position in the old project
          // version list.
          PrimitiveAssociationSemantics.set(projectVersion, "ordinal", (Integer) PrimitiveAssociationSemantics.get(version, "_int_element_order_Project_versions", Integer.valueOf(0)), Integer.class);
        }

        // Set even when a value already existed, because any entity read means the next page must
        // still be fetched.
        goon = true;
        entitesProcessed++;
        // Flushes after every entity, so a value created here is visible to the name lookup of
        // later versions.
        DnqUtils.getCurrentTransientSession().flush();
      }
    }
  }

  @Override
  protected Entity createBundle(String name) {
    return ProjectVersionsBundleImpl.constructor(name);
  }

  @Override
  protected boolean bundleMatchesType(Entity bundle) {
    return DnqUtils._instanceOf(bundle, "ProjectVersionsBundle");
  }

  @Override
  public boolean checkValue(Entity issue, Entity oldEntity) {
    // Compares the issue's project with the old entity's project; two missing projects count as
    // equal.
    return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(oldEntity, "project"));
  }

}
