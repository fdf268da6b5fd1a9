/*
 * Defines the multi-value build custom field type. It has key "CUSTOM_BUILD" and value type
 * "Build", and it reuses the single-build type's tree keys. Its bundles are created by
 * BuildsBundleImpl. Its query keyword installer wraps each field entity in a
 * ParserMultiBundleField bound to this type.
 */
package jetbrains.charisma.customfields.complex.build;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType;
import jetbrains.charisma.customfields.complex.common.ParserMultiBundleField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;

public class MultiBuildFieldType extends MultiBundleFieldType<Entity> {
  @Override
  public Iterable<String> getTreeKeys() {
    return SingleBuildFieldType.CUSTOM_BUILD_TREES;
  }

  @Override
  public String getKey() {
    return "CUSTOM_BUILD";
  }

  @Override
  public Entity createBundle(String name) {
    return BuildsBundleImpl.constructor(name);
  }

  @Override
  public String getValueType() {
    return "Build";
  }


  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // MultiBuildFieldType.this refers to the enclosing field type, not to the anonymous installer,
    // so parsed fields resolve values through this type.
    return new CustomFieldKeyWordInstaller<ParserMultiBundleField>(this) {
      @Override
      protected ParserMultiBundleField toField(final Entity entity) {
        return new ParserMultiBundleField<Entity>(entity, MultiBuildFieldType.this);
      }
    };
  }

}
