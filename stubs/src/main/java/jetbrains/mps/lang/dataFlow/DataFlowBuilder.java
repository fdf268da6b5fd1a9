// Stand-in for the language workbench (not the original): builds the data flow of one concept's
// nodes.
package jetbrains.mps.lang.dataFlow;

import jetbrains.mps.smodel.IOperationContext;

public abstract class DataFlowBuilder {
  public abstract void build(IOperationContext operationContext, DataFlowBuilderContext context);
}
