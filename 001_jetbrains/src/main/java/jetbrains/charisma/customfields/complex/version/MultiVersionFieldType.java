/*
 * Supplies the version-specific parts to the generic multi-bundle field machinery: a keyword
 * installer for the query parser, a wrapper binding an issue to a version bundle, the type and
 * value keys, and creation of new version bundles. Each value is a ProjectVersion entity held in a
 * ProjectVersionsBundle.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.customfields.complex.common.ParserMultiBundleField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;

public class MultiVersionFieldType extends MultiBundleFieldType<Entity> {

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // Each field entity the installer meets is wrapped in a ParserMultiBundleField bound to this
    // type instance.
    return new CustomFieldKeyWordInstaller<ParserMultiBundleField>(this) {
      @Override
      protected ParserMultiBundleField toField(Entity field) {
        return new ParserMultiBundleField<Entity>(field, MultiVersionFieldType.this);
      }
    };
  }

  @Override
  public MultiBundleFieldWrapper<Entity> getFieldWrapper(IssueContainer field, Entity bundle) {
    return new MultiVersionFieldWrapper(field, bundle, this);
  }

  @Override
  public Iterable<String> getTreeKeys() {
    // Shares its tree keys with SingleVersionFieldType.
    return SingleVersionFieldType.CUSTOM_VERSION_TREES;
  }

  @Override
  public String getKey() {
    return "CUSTOM_VERSION";
  }

  @Override
  public String getValueType() {
    return "ProjectVersion";
  }

  @Override
  public Entity createBundle(String bundleName) {
    // New bundles are made with the same constructor the REST bundle PUT uses, so bundles from
    // either path are ProjectVersionsBundle entities.
    return ProjectVersionsBundleImpl.constructor(bundleName);
  }
}
