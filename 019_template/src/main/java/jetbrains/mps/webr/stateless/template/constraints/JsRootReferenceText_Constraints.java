/*
 * Changes how targets of the "root" reference of JsRootReferenceText are displayed. Each target is
 * shown as its rootName property followed by ".js". No scope is defined here, so the choice of
 * which nodes can be targets stays with the base provider.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.ReferencePresentationContext;
import jetbrains.mps.smodel.runtime.ReferenceScopeProvider;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseScopeProvider;

import org.jetbrains.annotations.Nullable;

public class JsRootReferenceText_Constraints extends BaseConstraintsDescriptor {
  public JsRootReferenceText_Constraints() {
    super("jetbrains.mps.webr.stateless.template.structure.JsRootReferenceText");
  }

  /**
   * The map is keyed by the reference link's role. Only the roles placed in it get non-default
   * constraints, and every other reference keeps the default behaviour.
   */
  protected Map<String, ReferenceConstraintsDescriptor> getNotDefaultReferences() {
    Map<String, ReferenceConstraintsDescriptor> result = new HashMap<String, ReferenceConstraintsDescriptor>();
    result.put("root", new BaseReferenceConstraintsDescriptor("root", this) {
      @Nullable
      public ReferenceScopeProvider getScopeProvider() {
        return new BaseScopeProvider() {
          // Returning true makes getPresentation below be used for the displayed text.
          public boolean hasPresentation() {
            return true;
          }

          public String getPresentation(IOperationContext operationContext, ReferencePresentationContext _context) {
            // The parameter node is the node being presented, so one whose rootName is "main"
            // displays as "main.js".
            return SPropertyOperations.getString(_context.getParameterNode(), "rootName") + ".js";
          }
        };
      }
    });
    return result;
  }
}
