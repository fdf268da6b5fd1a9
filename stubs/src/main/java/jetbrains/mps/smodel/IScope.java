// Stand-in for the language workbench (not the original): the models a search sees.
package jetbrains.mps.smodel;

import java.util.List;

public interface IScope {
  List<SModel> getModels();
}
