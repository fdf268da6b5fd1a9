// Stand-in for the language workbench (not the original): the node whose data flow is built; a
// child's flow is built by the builder registered for the child's concept.
package jetbrains.mps.lang.dataFlow;

import jetbrains.mps.smodel.SNode;

public class DataFlowBuilderContext {
  private final SNode myNode;
  private final DataFlowManager myManager;

  public DataFlowBuilderContext(SNode node, DataFlowManager manager) {
    myNode = node;
    myManager = manager;
  }

  public SNode getNode() {
    return myNode;
  }

  public DataFlowBuilderContext getBuilder() {
    return this;
  }

  public void build(SNode node) {
    DataFlowBuilder builder = (node == null ? null : myManager.getBuilder(node.getConceptFqName()));
    if (builder != null) {
      builder.build(null, new DataFlowBuilderContext(node, myManager));
    }
  }
}
