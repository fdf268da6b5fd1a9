/*
 * Holds a list of extended classes that ExtendedTypesCollector gathers. setExtendedType and
 * setExtendedTypeList both append through addExtendedType rather than replace, and
 * getExtendedTypes returns the live list, so earlier entries and duplicates stay.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class TypeExtension {
  private final List<Class> extendedTypes = ListSequence.fromList(new ArrayList<Class>());

  public List<Class> getExtendedTypes() {
    return extendedTypes;
  }

  public void setExtendedType(Class type) {
    addExtendedType(type);
  }

  public void setExtendedTypeList(List<Class> types) {
    for (Class type : ListSequence.fromList(types)) {
      addExtendedType(type);
    }
  }

  private void addExtendedType(Class type) {
    ListSequence.fromList(extendedTypes).addElement(type);
  }
}
