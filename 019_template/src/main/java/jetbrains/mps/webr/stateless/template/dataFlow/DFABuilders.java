/*
 * Registers the data flow builder for the template language with the data flow manager, keyed by
 * the TemplateCreator concept name.
 */
package jetbrains.mps.webr.stateless.template.dataFlow;

import jetbrains.mps.lang.dataFlow.DataFlowBuilders;
import jetbrains.mps.lang.dataFlow.DataFlowManager;

public class DFABuilders extends DataFlowBuilders {
  public DFABuilders() {
  }

  public void install(DataFlowManager manager) {
    manager.register("jetbrains.mps.webr.stateless.template.structure.TemplateCreator", new TemplateCreator_DataFlow());
  }
}
