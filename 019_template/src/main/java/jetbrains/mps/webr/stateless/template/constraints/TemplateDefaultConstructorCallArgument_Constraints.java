/*
 * Limits which nodes the "field" reference of a TemplateDefaultConstructorCallArgument may target.
 * Candidates are computed by a behavior method on the enclosing ITemplateDefaultConstructorCall.
 * That method is given the call node and the field the argument currently points to. The scope is
 * tied to a fixed validator node pointer.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsContext;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.ReferenceScopeProvider;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseReferenceScopeProvider;
import jetbrains.mps.webr.stateless.template.behavior.ITemplateDefaultConstructorCall_Behavior;

import org.jetbrains.annotations.Nullable;

public class TemplateDefaultConstructorCallArgument_Constraints extends BaseConstraintsDescriptor {
  /**
   * Every scope provider created below returns this same static pointer as its search-scope
   * validator node.
   */
  private static SNodePointer searchScopeValidatorNode = new SNodePointer("r:97977912-7534-4f8d-8304-e939635e0ddd(jetbrains.mps.webr.stateless.template.constraints)", "7382726484750295540");

  public TemplateDefaultConstructorCallArgument_Constraints() {
    super("jetbrains.mps.webr.stateless.template.structure.TemplateDefaultConstructorCallArgument");
  }

  protected Map<String, ReferenceConstraintsDescriptor> getNotDefaultReferences() {
    Map<String, ReferenceConstraintsDescriptor> result = new HashMap<String, ReferenceConstraintsDescriptor>();
    result.put("field", new BaseReferenceConstraintsDescriptor("field", this) {
      // Returning true marks this descriptor as supplying its own scope provider for "field"
      // instead of the default one.
      public boolean hasOwnScopeProvider() {
        return true;
      }

      @Nullable
      public ReferenceScopeProvider getScopeProvider() {
        return new BaseReferenceScopeProvider() {
          public Object createSearchScopeOrListOfNodes(IOperationContext operationContext, ReferenceConstraintsContext _context) {
            // The enclosing node is cast to ITemplateDefaultConstructorCall, so the argument is
            // expected to sit inside such a call. The reference node's current "field" target is
            // passed alongside it. The returned list of candidates comes straight from the
            // behavior method, with no further filtering here.
            return ITemplateDefaultConstructorCall_Behavior.call_getConstructorCallUnbindFields_7382726484750295565(SNodeOperations.cast(_context.getEnclosingNode(), "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"), SLinkOperations.getTarget(_context.getReferenceNode(), "field", false));
          }

          // The same validator pointer is returned for every provider instance and every call.
          public SNodePointer getSearchScopeValidatorNode() {
            return TemplateDefaultConstructorCallArgument_Constraints.searchScopeValidatorNode;
          }
        };
      }
    });
    return result;
  }
}
