// Stand-in for the language workbench (not the original): the intentions a language registers,
// by id.
package jetbrains.mps.intentions;

import java.util.LinkedHashMap;
import java.util.Map;
import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.SModelReference;

public abstract class BaseIntentionsDescriptor {
  private final Map<String, Intention> myIntentions = new LinkedHashMap<String, Intention>();

  public BaseIntentionsDescriptor(ModuleReference language, SModelReference intentionsModel) {
  }

  public abstract void init();

  public void add(Intention intention, String id) {
    myIntentions.put(id, intention);
  }
}
