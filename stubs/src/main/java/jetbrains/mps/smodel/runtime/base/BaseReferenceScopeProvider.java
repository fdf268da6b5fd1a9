// Stand-in for the language workbench (not the original): a scope provider that lists targets.
package jetbrains.mps.smodel.runtime.base;

public class BaseReferenceScopeProvider extends BaseScopeProvider {
}
