// Stand-in for the language workbench (not the original): runs a finder by name. The stand-in
// knows the concept-instances finder: every node of the concept in the scope's models.
package jetbrains.mps.ide.findusages.view;

import java.util.ArrayList;
import java.util.List;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.progress.ProgressMonitor;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class FindUtils {
  public static List<SNode> executeFinder(String finderClassName, SNode node, IScope scope, ProgressMonitor monitor) {
    // Any other finder name throws here, unlike the language workbench, which runs whichever
    // finder class is named.
    if (!("jetbrains.mps.lang.structure.findUsages.ConceptInstances_Finder".equals(finderClassName))) {
      throw new IllegalArgumentException("Unknown finder " + finderClassName);
    }
    String concept = node.getModel().getLongName() + "." + node.getName();
    List<SNode> result = new ArrayList<SNode>();
    for (SModel model : scope.getModels()) {
      result.addAll(SModelOperations.getNodes(model, concept));
    }
    return result;
  }
}
