/*
 * Gives the predefined user-related fields (star, updated by, commented by, by, voted by) the
 * extra tree key "USER"; every other field gets none.
 */
package jetbrains.charisma.customfields.complex.user;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.plugins.FieldTreeKeyExtender;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class UserTreeKeyExtender implements FieldTreeKeyExtender {
  private Set<BaseField> userFields = SetSequence.fromSetAndArray(new HashSet<BaseField>(), PredefinedField.STAR, PredefinedField.UPDATED_BY, PredefinedField.COMMENTED_BY, PredefinedField.BY, PredefinedField.VOTED_BY);

  public UserTreeKeyExtender() {
  }

  @Override
  public Iterable<String> getAdditionalTreeKeys(BaseField field) {
    // Fields outside the set get null, not an empty sequence, so callers must handle a null
    // result.
    return (SetSequence.fromSet(userFields).contains(field) ? Sequence.<String>singleton("USER") : null);
  }
}
