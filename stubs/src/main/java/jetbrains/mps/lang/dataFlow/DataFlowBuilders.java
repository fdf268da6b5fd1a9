// Stand-in for the language workbench (not the original): a language's data flow builders.
package jetbrains.mps.lang.dataFlow;

public abstract class DataFlowBuilders {
  public abstract void install(DataFlowManager manager);
}
