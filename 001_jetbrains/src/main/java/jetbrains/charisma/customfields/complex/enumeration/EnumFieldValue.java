/*
 * Represents an enum field entity as a localizable bundle custom-field value tied to the
 * "singleEnumFieldType" bean. It also resolves keyword matches for enum values in the prefix trees
 * under the "CUSTOM_ENUM" category.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldValue;
import jetbrains.charisma.customfields.complex.common.LocalizableBundleCustomFieldValue;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnumFieldValue extends LocalizableBundleCustomFieldValue<Entity> {
  public EnumFieldValue(Entity enumField, int matchingStart, boolean ignoreLocalization) {
    // matchingStart and ignoreLocalization are passed through unchanged. The field type always
    // comes from the "singleEnumFieldType" bean.
    super(enumField, matchingStart, (SingleEnumFieldType) ServiceLocator.getBean("singleEnumFieldType"), ignoreLocalization);
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, @NotNull Entity value) {
    // Can return null, as annotated.
    return BundleCustomFieldValue.findKeyWord(keyWordBundle, value, "CUSTOM_ENUM");
  }
}
