/*
 * Defaults information for simple fields. It holds only the empty-field text; default values are
 * ignored on write and always read back as empty.
 */
package jetbrains.charisma.customfields.simple.common;

import java.util.Collections;

import jetbrains.charisma.customfields.ui.master.AbstractDefaultInfo;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class SimpleDefaultsInfo extends AbstractDefaultInfo<String> {

  public SimpleDefaultsInfo(String emptyFieldText) {
    super(emptyFieldText);
  }

  @Override
  public void setDefaultValues(Iterable<String> values) {
    // nothing to do - simple field doesn't support default values
  }

  @Override
  public Iterable<String> getDefaultValues() {
    // Always empty, which matches permitsDefaultValue returning false for simple field types.
    return Sequence.fromIterable(Collections.<String>emptyList());
  }

}
