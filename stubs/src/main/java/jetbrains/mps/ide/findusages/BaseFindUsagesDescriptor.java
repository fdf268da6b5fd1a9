// Stand-in for the language workbench (not the original): the finders a language registers, by
// id.
package jetbrains.mps.ide.findusages;

import java.util.LinkedHashMap;
import java.util.Map;
import jetbrains.mps.ide.findusages.findalgorithm.finders.GeneratedFinder;
import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.SModelReference;

public abstract class BaseFindUsagesDescriptor {
  private final Map<String, GeneratedFinder> myFinders = new LinkedHashMap<String, GeneratedFinder>();

  public BaseFindUsagesDescriptor(ModuleReference language, SModelReference findUsagesModel) {
  }

  public abstract void init();

  public void add(GeneratedFinder finder, String id) {
    myFinders.put(id, finder);
  }
}
