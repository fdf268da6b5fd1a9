// Stand-in for the language workbench's base language (not the original): behaviour of nodes a
// type derives from.
package jetbrains.mps.baseLanguage.behavior;

public interface TypeDerivable_BehaviorDescriptor {
}
