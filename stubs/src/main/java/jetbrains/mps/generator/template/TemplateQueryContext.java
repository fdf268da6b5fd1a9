// Stand-in for the language workbench (not the original): what a generator query is asked
// about: the input node, the input model and the template's variables.
package jetbrains.mps.generator.template;

import java.util.HashMap;
import java.util.Map;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class TemplateQueryContext {
  private final SNode myNode;
  private final SModel myInputModel;
  private final Map<String, Object> myVariables;

  public TemplateQueryContext(SNode node, SModel inputModel) {
    this(node, inputModel, new HashMap<String, Object>());
  }

  public TemplateQueryContext(SNode node, SModel inputModel, Map<String, Object> variables) {
    myNode = node;
    myInputModel = inputModel;
    myVariables = variables;
  }

  public SNode getNode() {
    return myNode;
  }

  public SModel getInputModel() {
    return myInputModel;
  }

  public Object getVariable(String name) {
    return myVariables.get(name);
  }
}
