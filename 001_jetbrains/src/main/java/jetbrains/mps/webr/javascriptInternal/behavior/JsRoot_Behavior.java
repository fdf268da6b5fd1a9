// Stand-in for the language workbench's copy of the script roots language (not the original):
// behaviour of a script root.
package jetbrains.mps.webr.javascriptInternal.behavior;

import java.util.ArrayList;
import java.util.List;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;

public class JsRoot_Behavior {
  /**
   * The root's name in its model, "model.rootName".
   */
  public static String call_getFqName_1214291473482(SNode thisNode) {
    // Joins the model's long name and the rootName property with a dot: model "a.b" and rootName
    // "main" give "a.b.main".
    return thisNode.getModel().getLongName() + "." + SPropertyOperations.getString(thisNode, "rootName");
  }

  /**
   * The dependency elements of the root, each once.
   */
  public static List<SNode> collectDependencies_1233682478703(SNode thisNode, List<SNode> dependencyElements) {
    // Drops repeats with a linear contains check and keeps each element at its first position, so
    // the input order is preserved.
    List<SNode> result = new ArrayList<SNode>();
    for (SNode element : dependencyElements) {
      if (!(result.contains(element))) {
        result.add(element);
      }
    }
    return result;
  }
}
