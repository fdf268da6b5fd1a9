/*
 * Collects the classes declared by a list of TypeExtension objects into one flat list. Each call
 * to setExtendedTypes appends, so repeated calls accumulate entries and duplicates are kept.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class ExtendedTypesCollector {
  private final List<Class> extensions = ListSequence.fromList(new ArrayList<Class>());

  public List<Class> getExtensions() {
    return extensions;
  }

  public void setExtendedTypes(List<TypeExtension> extensions) {
    for (TypeExtension ext : ListSequence.fromList(extensions)) {
      this.extensions.addAll(ext.getExtendedTypes());
    }
  }
}
