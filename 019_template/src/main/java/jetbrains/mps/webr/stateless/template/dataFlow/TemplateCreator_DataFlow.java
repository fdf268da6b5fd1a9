/*
 * Builds the data flow for a TemplateCreator node by building the data flow of each of its
 * arguments in turn. Data flow reaches only the nested argument expressions, so a creator with no
 * arguments adds nothing.
 */
package jetbrains.mps.webr.stateless.template.dataFlow;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.dataFlow.DataFlowBuilder;
import jetbrains.mps.lang.dataFlow.DataFlowBuilderContext;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;

public class TemplateCreator_DataFlow extends DataFlowBuilder {
  public TemplateCreator_DataFlow() {
  }

  public void build(final IOperationContext operationContext, final DataFlowBuilderContext _context) {
    // Each child in the "argument" role is a wrapper: its own "argument" child holds the
    // expression whose flow is built, in list order.
    for (SNode arg : ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "argument", true))) {
      _context.getBuilder().build(SLinkOperations.getTarget(arg, "argument", true));
    }
  }
}
