/*
 * Query methods the MPS generator calls while turning template-language nodes into Java. They
 * supply rule conditions, property and reference values, if-macro tests, source nodes and template
 * arguments, and each reads its input through the context's getNode() and template variables.
 * Template-related names and qualified names are built through TemplateUtils, often from a
 * referenced template or from its super template. The pattern rule below runs the nested matching
 * pattern, which captures a creator child, and then checks that child with a mapping-rule
 * condition. Template arguments are first put in field order by
 * templateArgumentQuery_4924554888019605592, then stepped through with the shared variables
 * "arguments" and "argumentIndex".
 */
package jetbrains.mps.webr.stateless.template.generator.template.main;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.generator.template.BaseMappingRuleContext;
import jetbrains.mps.generator.template.IfMacroContext;
import jetbrains.mps.generator.template.PatternRuleContext;
import jetbrains.mps.generator.template.PropertyMacroContext;
import jetbrains.mps.generator.template.ReferenceMacroContext;
import jetbrains.mps.generator.template.SourceSubstituteMacroNodeContext;
import jetbrains.mps.generator.template.SourceSubstituteMacroNodesContext;
import jetbrains.mps.generator.template.TemplateQueryContext;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.lang.pattern.GeneratedMatchingPattern;
import jetbrains.mps.lang.pattern.IMatchingPattern;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.webr.stateless.template.behavior.Template_Behavior;
import jetbrains.mps.webr.stateless.template.generator.template.util.TemplateUtils;

public class QueriesGenerated {
  public static boolean baseMappingRule_Condition_6242248443578448438(IOperationContext operationContext, BaseMappingRuleContext _context) {
    // Reads the creator that Pattern_x583g4_a0a0a73.match captured, so it only has a value after
    // patternRule_Condition_6242248443578448427 has called createPatternContext. The rule applies
    // only when that creator is a TemplateCreator.
    return SNodeOperations.isInstanceOf(((SNode) _context.getPatternVariable("patternVar_templateCreator")), "jetbrains.mps.webr.stateless.template.structure.TemplateCreator");
  }

  public static boolean baseMappingRule_Condition_7093576498823578941(IOperationContext operationContext, BaseMappingRuleContext _context) {
    // The "member" link is a reference (false), not a child, so the check looks at where the
    // referenced member is declared: only members whose root is a Template pass.
    return SNodeOperations.isInstanceOf(SNodeOperations.getContainingRoot(SLinkOperations.getTarget(_context.getNode(), "member", false)), "jetbrains.mps.webr.stateless.template.structure.Template");
  }

  public static Object propertyMacro_GetPropertyValue_4924554888019604549(IOperationContext operationContext, PropertyMacroContext _context) {
    // Goes from the node's "creator" child, viewed as a TemplateCreator, to the template it
    // references, and names that template's generated class.
    return TemplateUtils.getClassFqName(SLinkOperations.getTarget(SNodeOperations.cast(SLinkOperations.getTarget(_context.getNode(), "creator", true), "jetbrains.mps.webr.stateless.template.structure.TemplateCreator"), "template", false));
  }

  public static Object propertyMacro_GetPropertyValue_7165507446218125630(IOperationContext operationContext, PropertyMacroContext _context) {
    return TemplateUtils.getClassFqName(SLinkOperations.getTarget(_context.getNode(), "template", false));
  }

  public static Object propertyMacro_GetPropertyValue_4924554888019604530(IOperationContext operationContext, PropertyMacroContext _context) {
    return TemplateUtils.getClassFqName(SLinkOperations.getTarget(_context.getNode(), "template", false));
  }

  public static Object propertyMacro_GetPropertyValue_6242248443578339054(IOperationContext operationContext, PropertyMacroContext _context) {
    return SPropertyOperations.getString(_context.getNode(), "name");
  }

  public static Object propertyMacro_GetPropertyValue_6242248443578338898(IOperationContext operationContext, PropertyMacroContext _context) {
    return TemplateUtils.getBuilderClassName(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_4985021476124087244(IOperationContext operationContext, PropertyMacroContext _context) {
    // Uses the super template of the current template, not the template itself;
    // ifMacro_Condition_7165507446218157193 tests whether that super is null.
    return TemplateUtils.getBuilderFqName(Template_Behavior.call_getSuper_6432151392052948656(_context.getNode()));
  }

  public static Object propertyMacro_GetPropertyValue_7165507446218157254(IOperationContext operationContext, PropertyMacroContext _context) {
    return TemplateUtils.getClassFqName(Template_Behavior.call_getSuper_6432151392052948656(_context.getNode()));
  }

  public static Object propertyMacro_GetPropertyValue_7093576498823442369(IOperationContext operationContext, PropertyMacroContext _context) {
    return TemplateUtils.getRenderMethodName(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_7382726484748920682(IOperationContext operationContext, PropertyMacroContext _context) {
    return TemplateUtils.getClassName(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_3612944152848461408(IOperationContext operationContext, PropertyMacroContext _context) {
    // Takes the name from the referenced member, the same member whose root template
    // baseMappingRule_Condition_7093576498823578941 checks.
    return SPropertyOperations.getString(SLinkOperations.getTarget(_context.getNode(), "member", false), "name");
  }

  public static Object propertyMacro_GetPropertyValue_4985021476123907682(IOperationContext operationContext, PropertyMacroContext _context) {
    // Reads the argument node held in template variable "var:argument" and returns the name of the
    // field that argument refers to.
    return SPropertyOperations.getString(SLinkOperations.getTarget((SNode) _context.getVariable("var:argument"), "field", false), "name");
  }

  public static Object propertyMacro_GetPropertyValue_4985021476123939401(IOperationContext operationContext, PropertyMacroContext _context) {
    return TemplateUtils.getBuilderFqName(SLinkOperations.getTarget(_context.getNode(), "template", false));
  }

  public static Object propertyMacro_GetPropertyValue_4985021476123939411(IOperationContext operationContext, PropertyMacroContext _context) {
    return TemplateUtils.getBuilderFqName(SLinkOperations.getTarget(_context.getNode(), "template", false));
  }

  public static Object referenceMacro_GetReferent_6242248443578339032(IOperationContext operationContext, ReferenceMacroContext _context) {
    // Returns the name string as the referent, not a node.
    return SPropertyOperations.getString(_context.getNode(), "name");
  }

  public static boolean ifMacro_Condition_4920572024107587388(IOperationContext operationContext, IfMacroContext _context) {
    // True for every sibling except the last, so whatever this macro guards appears between
    // elements but not after the final one.
    return SNodeOperations.getNextSibling(_context.getNode()) != null;
  }

  public static boolean ifMacro_Condition_7165507446218157193(IOperationContext operationContext, IfMacroContext _context) {
    // True only for a template with no super template.
    return Template_Behavior.call_getSuper_6432151392052948656(_context.getNode()) == null;
  }

  public static boolean ifMacro_Condition_6242248443578339761(IOperationContext operationContext, IfMacroContext _context) {
    return ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "argument", true)).isNotEmpty();
  }

  public static boolean ifMacro_Condition_4985021476123907639(IOperationContext operationContext, IfMacroContext _context) {
    // Loop guard over the collected arguments: with 3 arguments, indexes 0, 1 and 2 pass and 3
    // stops.
    return (Integer) _context.getVariable("argumentIndex") < ListSequence.fromList((List<SNode>) _context.getVariable("arguments")).count();
  }

  public static SNode sourceNodeQuery_4924554888019604556(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "creator", true);
  }

  public static SNode sourceNodeQuery_3826953746581824191(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "statementList", true);
  }

  public static SNode sourceNodeQuery_4920572024107587381(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_235956191390523165(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "propertyList", true);
  }

  public static SNode sourceNodeQuery_3386986143226247832(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "expression", true);
  }

  public static SNode sourceNodeQuery_3386986143226247843(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "statement", true);
  }

  public static SNode sourceNodeQuery_6242248443578338968(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    // Returns a copy of the type child, so the input node is not moved into the output.
    return SNodeOperations.copyNode(SLinkOperations.getTarget(_context.getNode(), "type", true));
  }

  public static SNode sourceNodeQuery_3501968959745846512(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "content", true);
  }

  public static SNode sourceNodeQuery_3612944152848427952(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    // Follows the member reference and copies that member's type child; the input member itself is
    // left in place.
    return SNodeOperations.copyNode(SLinkOperations.getTarget(SLinkOperations.getTarget(_context.getNode(), "member", false), "type", true));
  }

  public static SNode sourceNodeQuery_3895194279432203842(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "template", true);
  }

  public static SNode sourceNodeQuery_4985021476123907694(IOperationContext operationContext, SourceSubstituteMacroNodeContext _context) {
    // Returns the value child of the argument held in "var:argument", while
    // propertyMacro_GetPropertyValue_4985021476123907682 reads the field it is bound to.
    return SLinkOperations.getTarget((SNode) _context.getVariable("var:argument"), "argument", true);
  }

  public static Object templateArgumentQuery_4985021476123907648(IOperationContext operationContext, TemplateQueryContext _context) {
    // Supplies the next value of "argumentIndex", one above the current value.
    return (Integer) _context.getVariable("argumentIndex") + 1;
  }

  public static Object templateArgumentQuery_4924554888019605592(IOperationContext operationContext, TemplateQueryContext _context) {
    // Puts the node's arguments in the order of the template's fields: the referenced template's
    // own fields first, then each super template's fields up the chain.
    List<SNode> result = new ArrayList<SNode>();
    // The walk ends when the super lookup returns null, so the loop runs once per template in the
    // chain.
    for (SNode template = SLinkOperations.getTarget(_context.getNode(), "template", false); template != null; template = Template_Behavior.call_getSuper_6432151392052948656(template)) {
      for (SNode field : ListSequence.fromList(SLinkOperations.getTargets(template, "field", true))) {
        // A final copy lets the anonymous filter below capture the current field.
        final SNode field2 = field;
        // For each field, only the first argument bound to it is kept. Fields with no argument add
        // nothing, and arguments for fields outside the chain are dropped. Example: B extends A, B
        // has field x, A has field y, arguments given as (y, x): the result is [x's argument, y's
        // argument].
        SNode argument = ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "argument", true)).findFirst(new IWhereFilter<SNode>() {
          public boolean accept(SNode it) {
            // Identity comparison: the argument's field reference must point to this exact field
            // node.
            return SLinkOperations.getTarget(it, "field", false) == field2;
          }
        });
        if (argument != null) {
          ListSequence.fromList(result).addElement(argument);
        }
      }
    }
    return result;
  }

  public static Iterable sourceNodesQuery_7601104868858113883(IOperationContext operationContext, SourceSubstituteMacroNodesContext _context) {
    return SLinkOperations.getTargets(_context.getNode(), "statement", true);
  }

  public static Iterable sourceNodesQuery_4920572024107587370(IOperationContext operationContext, SourceSubstituteMacroNodesContext _context) {
    return SLinkOperations.getTargets(_context.getNode(), "classReference", true);
  }

  public static Iterable sourceNodesQuery_6242248443578338949(IOperationContext operationContext, SourceSubstituteMacroNodesContext _context) {
    // Same query as sourceNodesQuery_6962737737263533592; both return the node's "field" children.
    return SLinkOperations.getTargets(_context.getNode(), "field", true);
  }

  public static Iterable sourceNodesQuery_6962737737263533592(IOperationContext operationContext, SourceSubstituteMacroNodesContext _context) {
    return SLinkOperations.getTargets(_context.getNode(), "field", true);
  }

  public static GeneratedMatchingPattern patternRule_Condition_6242248443578448427(IOperationContext operationContext, PatternRuleContext _context) {
    // A new pattern instance on each call, so a captured creator does not carry over between
    // nodes.
    GeneratedMatchingPattern pattern = new Pattern_x583g4_a0a0a73();
    if (!pattern.match(_context.getNode())) {
      return null;
    }
    // Must run before the condition below, which reads the captured creator through
    // getPatternVariable. Without it, that lookup has nothing to read.
    _context.createPatternContext(pattern);
    // A match alone is not enough: the captured creator must also be a TemplateCreator, or the
    // rule returns null.
    if (!baseMappingRule_Condition_6242248443578448438(operationContext, _context)) {
      return null;
    }
    return pattern;
  }

  public static Object insertMacro_varValue_4985021476123907663(IOperationContext operationContext, TemplateQueryContext _context) {
    // Indexes from the end, so arguments are taken in reverse. Example: with 3 arguments,
    // argumentIndex 0 gives element 2 and argumentIndex 2 gives element 0.
    return ListSequence.fromList((List<SNode>) _context.getVariable("arguments")).getElement(ListSequence.fromList((List<SNode>) _context.getVariable("arguments")).count() - 1 - (Integer) _context.getVariable("argumentIndex"));
  }

  /**
   * Matches a GenericNewExpression that has exactly one "creator" child and records that child in
   * patternVar_templateCreator.
   */
  public static class Pattern_x583g4_a0a0a73 extends GeneratedMatchingPattern implements IMatchingPattern {
    /**
     * Holds the creator from the latest successful match; a failed match can leave an earlier
     * value in place.
     */
    SNode patternVar_templateCreator;

    public boolean match(SNode nodeToMatch) {
      SNode node = nodeToMatch;
      // Compares the exact concept name, so nodes of sub-concepts do not match.
      if (!("jetbrains.mps.baseLanguage.structure.GenericNewExpression".equals(node.getConceptFqName()))) {
        return false;
      }
      {
        String childRole = "creator";
        // Rejects nodes with no creator child or with more than one.
        if (node.getChildCount(childRole) != 1) {
          return false;
        }
        SNode creator = (SNode) node.getChildren(childRole).get(0);
        patternVar_templateCreator = creator;
      }
      return true;
    }

    public boolean hasAntiquotations() {
      return false;
    }

    public void fillFieldValuesFrom(GeneratedMatchingPattern pattern) {
      // Copies the captured creator only from another instance of this same pattern class; any
      // other pattern, or null, leaves the field unchanged.
      if (pattern != null && pattern.getClass() == this.getClass()) {
        patternVar_templateCreator = (SNode) pattern.getFieldValue("patternVar_templateCreator");
      }
    }

    public void performActions(Object parameter) {
      // nothing to do here 
    }

    public Object getFieldValue(String fieldName) {
      // The only field name recognised; any other name returns null.
      if ("patternVar_templateCreator".equals(fieldName)) {
        return patternVar_templateCreator;
      }
      return null;
    }
  }
}
