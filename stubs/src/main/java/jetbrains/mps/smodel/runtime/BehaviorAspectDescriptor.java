// Stand-in for the language workbench (not the original): a language's behaviour aspect.
package jetbrains.mps.smodel.runtime;

public interface BehaviorAspectDescriptor {
  BehaviorDescriptor getDescriptor(String conceptFqName);
}
