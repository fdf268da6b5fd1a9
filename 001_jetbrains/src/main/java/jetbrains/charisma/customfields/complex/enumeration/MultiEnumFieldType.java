/*
 * Describes the multi-value enumeration custom field type: it shares the "CUSTOM_ENUM" key and the
 * tree keys of SingleEnumFieldType, reports its values as "EnumField", and creates bundles through
 * EnumFieldsBundleImpl.constructor.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldType;
import jetbrains.charisma.customfields.complex.common.ParserMultiBundleField;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldKeyWordInstaller;
import jetbrains.exodus.entitystore.Entity;

public class MultiEnumFieldType extends MultiBundleFieldType<Entity> {

  @Override
  protected CustomFieldKeyWordInstaller createInstaller() {
    // The keyword installer wraps each bundle entity in a ParserMultiBundleField bound to this
    // outer type instance.
    return new CustomFieldKeyWordInstaller<ParserMultiBundleField>(this) {
      @Override
      protected ParserMultiBundleField toField(Entity entity) {
        return new ParserMultiBundleField<Entity>(entity, MultiEnumFieldType.this);
      }
    };
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return SingleEnumFieldType.CUSTOM_ENUM_TREES;
  }

  @Override
  public String getKey() {
    return "CUSTOM_ENUM";
  }

  @Override
  public String getValueType() {
    return "EnumField";
  }

  @Override
  public Entity createBundle(String referenceName) {
    return EnumFieldsBundleImpl.constructor(referenceName);
  }

}
