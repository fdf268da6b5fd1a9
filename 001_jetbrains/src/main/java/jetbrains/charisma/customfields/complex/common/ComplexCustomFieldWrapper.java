/*
 * Base class for wrappers around complex custom fields on an issue. Subclasses supply the possible
 * values. lazyLoadValues reports whether values should be loaded lazily, which is true exactly
 * when the wrapped issue is a draft.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.persistent.IssueContainer;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class ComplexCustomFieldWrapper<T extends Entity, V> extends CustomFieldWrapper<T, V> {
  protected ComplexCustomFieldWrapper(IssueContainer issue, T field, CustomFieldType customFieldType) {
    super(issue, field, customFieldType);
  }

  public abstract Iterable<Entity> getPossibleValues();

  public boolean lazyLoadValues() {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(getIssue(), "Issue")).isDraft(getIssue());
  }
}
