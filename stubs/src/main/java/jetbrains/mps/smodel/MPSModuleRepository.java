// Stand-in for the language workbench (not the original): the modules loaded. A language is
// found by its runtime class <namespace>.Language and the module reference it declares.
package jetbrains.mps.smodel;

import java.util.HashMap;
import java.util.Map;
import jetbrains.mps.project.structure.modules.ModuleReference;

public class MPSModuleRepository {
  private static final MPSModuleRepository INSTANCE = new MPSModuleRepository();
  private final Map<String, Language> myLanguages = new HashMap<String, Language>();

  public static MPSModuleRepository getInstance() {
    return INSTANCE;
  }

  public synchronized Language getModule(ModuleReference reference) {
    String namespace = reference.getModuleFqName();
    if (!(myLanguages.containsKey(namespace))) {
      Language language = null;
      try {
        Object declared = Class.forName(namespace + ".Language").getField("MODULE_REFERENCE").get(null);
        language = new Language((ModuleReference) declared);
      } catch (ReflectiveOperationException notLoaded) {
        // no runtime class: the language is not loaded
      }
      myLanguages.put(namespace, language);
    }
    return myLanguages.get(namespace);
  }
}
