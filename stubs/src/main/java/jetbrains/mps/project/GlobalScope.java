// Stand-in for the language workbench (not the original): the scope of every model made.
package jetbrains.mps.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SModel;

public class GlobalScope implements IScope {
  private static final GlobalScope INSTANCE = new GlobalScope();
  private final List<SModel> myModels = new CopyOnWriteArrayList<SModel>();

  public static GlobalScope getInstance() {
    return INSTANCE;
  }

  public List<SModel> getModels() {
    return myModels;
  }
}
