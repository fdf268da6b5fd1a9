// Stand-in for the language workbench (not the original): what an operation runs in.
package jetbrains.mps.smodel;

public interface IOperationContext {
  IScope getScope();

  <T> T getComponent(Class<T> componentClass);
}
