/*
 * Query builder for enum bundle values that names each value by the presentation string its
 * LocalizableField class produces, rather than by a raw stored property.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import jetbrains.charisma.customfields.complex.common.BundleQueryBuilder;
import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumQueryBuilder extends BundleQueryBuilder<Entity> {
  public EnumQueryBuilder() {
  }

  @Override
  protected String getFieldName(Entity fieldValue) {
    return ((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(fieldValue, "LocalizableField")).getPresentation(fieldValue);
  }
}
