// Stand-in for the language workbench (not the original): a model, its root nodes and the
// languages it uses. Every model made is known to the global scope.
package jetbrains.mps.smodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.project.structure.modules.ModuleReference;

public class SModel {
  private final SModelReference myReference;
  private final String myModuleName;
  private final List<SNode> myRoots = new ArrayList<SNode>();
  private final Set<ModuleReference> myLanguages = new LinkedHashSet<ModuleReference>();

  public SModel(SModelReference reference, String moduleName) {
    myReference = reference;
    myModuleName = moduleName;
    GlobalScope.getInstance().getModels().add(this);
  }

  public String getLongName() {
    return myReference.getLongName();
  }

  public String getModuleName() {
    return myModuleName;
  }

  public List<SNode> getRoots() {
    return new ArrayList<SNode>(myRoots);
  }

  public void addRoot(SNode node) {
    node.delete();
    node.setModel(this);
    myRoots.add(node);
  }

  void removeRoot(SNode node) {
    myRoots.remove(node);
  }

  public void addLanguage(ModuleReference language) {
    myLanguages.add(language);
  }

  public Set<ModuleReference> getLanguages() {
    return myLanguages;
  }
}
