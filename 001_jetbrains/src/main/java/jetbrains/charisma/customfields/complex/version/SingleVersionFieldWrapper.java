/*
 * Issue-level wrapper for a single version field whose list of choices comes from VersionsUtil for
 * this field.
 */
package jetbrains.charisma.customfields.complex.version;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldWrapper;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

public class SingleVersionFieldWrapper extends SingleBundleFieldWrapper {

  public SingleVersionFieldWrapper(IssueContainer issue, Entity bpcf, CustomFieldType type) {
    super(issue, bpcf, type);
  }

  /**
   * Choices come from the field entity alone; the issue plays no part.
   */
  public Iterable<Entity> getPossibleValues() {
    return VersionsUtil.getPossibleValuesForVersionField(field);
  }
}
