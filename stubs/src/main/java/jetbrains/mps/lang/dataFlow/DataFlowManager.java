// Stand-in for the language workbench (not the original): the data flow builder of each concept.
package jetbrains.mps.lang.dataFlow;

import java.util.HashMap;
import java.util.Map;

public class DataFlowManager {
  private final Map<String, DataFlowBuilder> myBuilders = new HashMap<String, DataFlowBuilder>();

  public void register(String conceptFqName, DataFlowBuilder builder) {
    myBuilders.put(conceptFqName, builder);
  }

  DataFlowBuilder getBuilder(String conceptFqName) {
    return myBuilders.get(conceptFqName);
  }
}
