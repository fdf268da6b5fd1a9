/*
 * Defines two rules for the Template concept. As an ancestor, a Template accepts a descendant only
 * when StatefullWebrCompatibility accepts the descendant's concept, and a refusal points the
 * optional checking context at a breaking-point node. The "template" reference may target Template
 * roots from the current model and its imports. That set is filtered by each candidate's hierarchy
 * and tied to a fixed validator node pointer.
 */
package jetbrains.mps.webr.stateless.template.constraints;

import java.util.HashMap;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.SNodePointer;
import jetbrains.mps.smodel.runtime.CheckingNodeContext;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsContext;
import jetbrains.mps.smodel.runtime.ReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.ReferenceScopeProvider;
import jetbrains.mps.smodel.runtime.base.BaseConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseReferenceConstraintsDescriptor;
import jetbrains.mps.smodel.runtime.base.BaseReferenceScopeProvider;
import jetbrains.mps.webr.stateless.template.behavior.Template_Behavior;

import org.jetbrains.annotations.Nullable;

public class Template_Constraints extends BaseConstraintsDescriptor {
  /**
   * This is the node recorded in the checking context when canBeAncestor refuses a descendant
   * concept.
   */
  private static SNodePointer canBeAncesctorBreakingPoint = new SNodePointer("r:97977912-7534-4f8d-8304-e939635e0ddd(jetbrains.mps.webr.stateless.template.constraints)", "3501968959745730074");
  /**
   * This is the validator pointer returned by the "template" reference's scope provider.
   */
  private static SNodePointer searchScopeValidatorNode = new SNodePointer("r:97977912-7534-4f8d-8304-e939635e0ddd(jetbrains.mps.webr.stateless.template.constraints)", "7093576498823209118");

  public Template_Constraints() {
    super("jetbrains.mps.webr.stateless.template.structure.Template");
  }

  /**
   * Returning true marks this descriptor as supplying its own canBeAncestor check.
   */
  public boolean hasOwnCanBeAncestorMethod() {
    return true;
  }

  /**
   * Here root is the Template being checked, and childNode may be null. Only childConcept affects
   * the result, which is computed in static_canBeAnAncestor.
   */
  public boolean canBeAncestor(SNode root, @Nullable SNode childNode, SNode childConcept, IOperationContext operationContext, @Nullable CheckingNodeContext checkingNodeContext) {
    boolean result = static_canBeAnAncestor(root, childNode, childConcept, operationContext);
    // A breaking node is recorded only on refusal and only when a checking context was supplied.
    if (!(result) && checkingNodeContext != null) {
      checkingNodeContext.setBreakingNode(canBeAncesctorBreakingPoint);
    }
    return result;
  }

  protected Map<String, ReferenceConstraintsDescriptor> getNotDefaultReferences() {
    Map<String, ReferenceConstraintsDescriptor> result = new HashMap<String, ReferenceConstraintsDescriptor>();
    result.put("template", new BaseReferenceConstraintsDescriptor("template", this) {
      // Returning true marks this descriptor as supplying its own scope for the "template"
      // reference.
      public boolean hasOwnScopeProvider() {
        return true;
      }

      @Nullable
      public ReferenceScopeProvider getScopeProvider() {
        return new BaseReferenceScopeProvider() {
          public Object createSearchScopeOrListOfNodes(IOperationContext operationContext, final ReferenceConstraintsContext _context) {
            // templates whose hierarchy already contains the referencing node are excluded
            return ListSequence.fromList(SModelOperations.getRootsIncludingImported(_context.getModel(), operationContext.getScope(), "jetbrains.mps.webr.stateless.template.structure.Template")).where(new IWhereFilter<SNode>() {
              public boolean accept(SNode it) {
                // Each root is tested on its own. If a root's hierarchy contains the referencing
                // node, for example when the referencing node is part of that root's hierarchy,
                // the root is left out.
                return !(Sequence.fromIterable(Template_Behavior.call_getHierarchy_6432151392052896758(it)).contains(_context.getReferenceNode()));
              }
            });
          }

          public SNodePointer getSearchScopeValidatorNode() {
            // The same static validator pointer is returned for every provider instance.
            return Template_Constraints.searchScopeValidatorNode;
          }
        };
      }
    });
    return result;
  }

  public static boolean static_canBeAnAncestor(SNode root, SNode childNode, SNode childConcept, IOperationContext operationContext) {
    // Under a Template, a "ForEachLoop" concept from "webr.templateLanguage" is allowed because
    // its name is whitelisted. Other concepts of that module are refused, and concepts from other
    // modules are allowed.
    return StatefullWebrCompatibility.isSupportedConcept(childConcept);
  }
}
