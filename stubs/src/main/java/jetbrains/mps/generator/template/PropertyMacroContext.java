// Stand-in for the language workbench (not the original): the context of a generator query.
package jetbrains.mps.generator.template;

import java.util.Map;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SNode;

public class PropertyMacroContext extends TemplateQueryContext {
  public PropertyMacroContext(SNode node, SModel inputModel) {
    super(node, inputModel);
  }

  public PropertyMacroContext(SNode node, SModel inputModel, Map<String, Object> variables) {
    super(node, inputModel, variables);
  }
}
