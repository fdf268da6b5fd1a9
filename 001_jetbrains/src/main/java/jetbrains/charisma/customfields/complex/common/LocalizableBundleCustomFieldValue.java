/*
 * Base for bundle custom field values whose displayed name is the entity's localized presentation,
 * taken from LocalizableFieldImpl.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class LocalizableBundleCustomFieldValue<T extends Entity> extends BundleCustomFieldValue<T> {

  public LocalizableBundleCustomFieldValue(T field, int matchingStart, BundleCustomFieldType customFieldType, boolean ignoreLocalization) {
    // The superclass receives the inverse of ignoreLocalization, so passing true here hands false
    // upward.
    super(field, matchingStart, customFieldType, !ignoreLocalization);
  }

  @Override
  protected String getName(T value) {
    // Resolves the entity's persistent class as "LocalizableField" and uses its getPresentation as
    // the name.
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(value, "LocalizableField")).getPresentation(value);
  }
}
