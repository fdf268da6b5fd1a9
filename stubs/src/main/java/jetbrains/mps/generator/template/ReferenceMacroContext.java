// Stand-in for the language workbench (not the original): the context of a generator query.
package jetbrains.mps.generator.template;

import java.util.Map;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class ReferenceMacroContext extends TemplateQueryContext {
  public ReferenceMacroContext(SNode node, SModel inputModel) {
    super(node, inputModel);
  }

  public ReferenceMacroContext(SNode node, SModel inputModel, Map<String, Object> variables) {
    super(node, inputModel, variables);
  }
}
