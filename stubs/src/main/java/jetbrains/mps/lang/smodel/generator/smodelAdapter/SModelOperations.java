// Stand-in for the language workbench (not the original): a model's roots and nodes by concept,
// and new roots. The stand-in's models import no other models.
package jetbrains.mps.lang.smodel.generator.smodelAdapter;

import java.util.ArrayList;
import java.util.List;
import jetbrains.mps.smodel.IScope;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class SModelOperations {
  public static List<SNode> getRoots(SModel model, String conceptFqName) {
    List<SNode> result = new ArrayList<SNode>();
    if (model != null) {
      for (SNode root : model.getRoots()) {
        if (conceptFqName == null || SNodeOperations.isInstanceOf(root, conceptFqName)) {
          result.add(root);
        }
      }
    }
    return result;
  }

  public static List<SNode> getRootsIncludingImported(SModel model, IScope scope, String conceptFqName) {
    return getRoots(model, conceptFqName);
  }

  public static List<SNode> getNodes(SModel model, String conceptFqName) {
    List<SNode> result = new ArrayList<SNode>();
    if (model != null) {
      for (SNode root : model.getRoots()) {
        result.addAll(SNodeOperations.getDescendants(root, conceptFqName, true, new String[0]));
      }
    }
    return result;
  }

  public static List<SNode> getNodesIncludingImported(SModel model, IScope scope, String conceptFqName) {
    return getNodes(model, conceptFqName);
  }

  public static SNode createNewNode(SModel model, String conceptFqName, SNode prototype) {
    return SConceptOperations.newNode(conceptFqName, model);
  }

  public static SNode createNewRootNode(SModel model, String conceptFqName, SNode prototype) {
    SNode node = SConceptOperations.createNewNode(conceptFqName, prototype);
    model.addRoot(node);
    return node;
  }

  public static void addRootNode(SModel model, SNode node) {
    model.addRoot(node);
  }

  public static String getModelName(SModel model) {
    return model.getLongName();
  }

  /**
   * The module that holds the model, as a node named by the module.
   */
  public static SNode getModuleStub(SModel model) {
    SNode module = new SNode(null, "jetbrains.mps.lang.project.structure.Module");
    module.setProperty("name", model.getModuleName());
    return module;
  }
}
