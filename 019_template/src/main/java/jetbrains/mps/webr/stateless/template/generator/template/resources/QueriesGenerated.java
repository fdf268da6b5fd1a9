/*
 * Query callbacks that the template generator invokes with a context object, each returning a
 * condition, a property value or a list of source nodes for one rule or macro. The conditions gate
 * root creation and the mapping rules for reference texts inside XML elements. The property macros
 * turn template, script and stylesheet nodes into fully qualified names via TemplateUtils and
 * behavior methods. The node queries gather the templates, reference texts and script dependencies
 * that a generated root must cover. The class has no fields, so its methods share no state and can
 * be called in any order and any number of times.
 */
package jetbrains.mps.webr.stateless.template.generator.template.resources;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.mps.generator.template.BaseMappingRuleContext;
import jetbrains.mps.generator.template.CreateRootRuleContext;
import jetbrains.mps.generator.template.IfMacroContext;
import jetbrains.mps.generator.template.PropertyMacroContext;
import jetbrains.mps.generator.template.SourceSubstituteMacroNodesContext;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.lang.typesystem.runtime.HUtil;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.TypeChecker;
import jetbrains.mps.webr.javascriptInternal.behavior.JsRoot_Behavior;
import jetbrains.mps.webr.stateless.template.generator.template.util.TemplateUtils;
import jetbrains.mps.webr.uri.behavior.ITextRoot_Behavior;

public class QueriesGenerated {
  public QueriesGenerated() {
  }

  /**
   * Root creation goes ahead only when the input model holds at least one Template root; with
   * none, this rule produces nothing.
   */
  public static boolean createRootRule_Condition_5979335925133335159(IOperationContext operationContext, final CreateRootRuleContext _context) {
    return ListSequence.fromList(SModelOperations.getRoots(_context.getInputModel(), "jetbrains.mps.webr.stateless.template.structure.Template")).isNotEmpty();
  }

  /**
   * Matches an element node that carries at least one XML Attribute whose value child is a
   * JsRootReferenceText.
   */
  public static boolean baseMappingRule_Condition_5979335925133335246(IOperationContext operationContext, final BaseMappingRuleContext _context) {
    // the rule applies only to elements whose declaration is allowed for the reference text concept
    List<SNode> elementDeclarations = SLinkOperations.getConceptLinkTargets(SConceptOperations.findConceptDeclaration("jetbrains.mps.webr.stateless.template.structure.JsRootReferenceText"), "elementDeclaration");
    // all() is true when no declared element name equals the name of the node's own element
    // declaration, including when the concept lists no declarations at all, and then the rule is
    // rejected at once; e.g. with declarations named "script" and "link" and a node declared as
    // "div", every comparison differs and false is returned.
    if (ListSequence.fromList(elementDeclarations).all(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return QueriesGenerated.neq_x583g4_a0a0a0a0a0b0b(SPropertyOperations.getString(it, "name"), SPropertyOperations.getString(SLinkOperations.getTarget(_context.getNode(), "elementDeclaration", false), "name"));
      }
    })) {
      return false;
    }
    // One matching attribute is enough; attributes of other concepts, and Attribute nodes whose
    // value is of another type, are passed over.
    return ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "attribute", true)).any(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return SNodeOperations.isInstanceOf(it, "jetbrains.mps.xml.structure.Attribute") && SNodeOperations.isInstanceOf(SLinkOperations.getTarget(SNodeOperations.cast(it, "jetbrains.mps.xml.structure.Attribute"), "value", true), "jetbrains.mps.webr.stateless.template.structure.JsRootReferenceText");
      }
    });
  }

  /**
   * Same two-step check as the JsRootReferenceText rule, applied to StylesheetReferenceText: the
   * declaration name must match first, then some attribute must hold that concept as its value.
   */
  public static boolean baseMappingRule_Condition_3729486440978941707(IOperationContext operationContext, final BaseMappingRuleContext _context) {
    // the rule applies only to elements whose declaration is allowed for the reference text concept
    List<SNode> elementDeclarations = SLinkOperations.getConceptLinkTargets(SConceptOperations.findConceptDeclaration("jetbrains.mps.webr.stateless.template.structure.StylesheetReferenceText"), "elementDeclaration");
    if (ListSequence.fromList(elementDeclarations).all(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return QueriesGenerated.neq_x583g4_a0a0a0a0a0b0c(SPropertyOperations.getString(it, "name"), SPropertyOperations.getString(SLinkOperations.getTarget(_context.getNode(), "elementDeclaration", false), "name"));
      }
    })) {
      return false;
    }
    return ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "attribute", true)).any(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return SNodeOperations.isInstanceOf(it, "jetbrains.mps.xml.structure.Attribute") && SNodeOperations.isInstanceOf(SLinkOperations.getTarget(SNodeOperations.cast(it, "jetbrains.mps.xml.structure.Attribute"), "value", true), "jetbrains.mps.webr.stateless.template.structure.StylesheetReferenceText");
      }
    });
  }

  /**
   * The class name is the node's model long name as package plus the node name with "Template"
   * appended.
   */
  public static Object propertyMacro_GetPropertyValue_8371899373889060002(IOperationContext operationContext, final PropertyMacroContext _context) {
    return TemplateUtils.getClassFqName(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_5979335925133406889(IOperationContext operationContext, final PropertyMacroContext _context) {
    // Reads the template reached through the node's non-owning "template" reference, not the
    // context node itself.
    return TemplateUtils.getClassFqName(SLinkOperations.getTarget(_context.getNode(), "template", false));
  }

  public static Object propertyMacro_GetPropertyValue_8371899373889097222(IOperationContext operationContext, final PropertyMacroContext _context) {
    return TemplateUtils.getClassFqName(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_5979335925133335148(IOperationContext operationContext, final PropertyMacroContext _context) {
    // Names the script root that the node's "root" reference points to, using that root's own
    // fully qualified name.
    return JsRoot_Behavior.call_getFqName_1214291473482(SLinkOperations.getTarget(_context.getNode(), "root", false));
  }

  public static Object propertyMacro_GetPropertyValue_3826953746581912645(IOperationContext operationContext, final PropertyMacroContext _context) {
    return JsRoot_Behavior.call_getFqName_1214291473482(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_3729486440978941625(IOperationContext operationContext, final PropertyMacroContext _context) {
    // Uses the full name of the text root referenced as "stylesheet".
    return ITextRoot_Behavior.call_getFullName_6384193110545593486(SLinkOperations.getTarget(_context.getNode(), "stylesheet", false));
  }

  public static boolean ifMacro_Condition_5979335925133406335(IOperationContext operationContext, final IfMacroContext _context) {
    // True only when the non-owning "template" reference is set.
    return SLinkOperations.getTarget(_context.getNode(), "template", false) != null;
  }

  public static Iterable sourceNodesQuery_8371899373889037594(IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    // Each Template root of the input model, in the order the model returns them.
    return SModelOperations.getRoots(_context.getInputModel(), "jetbrains.mps.webr.stateless.template.structure.Template");
  }

  public static Iterable sourceNodesQuery_5979335925133406209(IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    // LinkedHashSet drops duplicates while keeping first-seen order, so a template included
    // several times appears once and the output follows the descendant walk.
    Set<SNode> includedTemplates = SetSequence.fromSet(new LinkedHashSet<SNode>());
    for (final SNode includeTemplate : ListSequence.fromList(SNodeOperations.getDescendants(_context.getNode(), "jetbrains.mps.webr.stateless.template.structure.IncludeTemplate", false, new String[]{}))) {
      // The included template is found by type, not by a direct link: the type of the include's
      // "template" child is coerced to TemplateType, and a null result means the expression has no
      // template type, so that include is skipped.
      final SNode templateType = TypeChecker.getInstance().getRuntimeSupport().coerce_(TypeChecker.getInstance().getTypeOf(SLinkOperations.getTarget(includeTemplate, "template", true)), HUtil.createMatchingPatternByConceptFQName("jetbrains.mps.webr.stateless.template.structure.TemplateType"), true);
      if (templateType != null) {
        SetSequence.fromSet(includedTemplates).addElement(SLinkOperations.getTarget(templateType, "template", false));
      }
    }
    // Templates named directly by TemplateCreator descendants join the same set after all
    // includes.
    for (final SNode creator : SNodeOperations.getDescendants(_context.getNode(), "jetbrains.mps.webr.stateless.template.structure.TemplateCreator", false, new String[]{})) {
      SetSequence.fromSet(includedTemplates).addElement(SLinkOperations.getTarget(creator, "template", false));
    }
    // The node's own template is taken out so it is never listed among its own includes; a root
    // whose template also shows up in an include yields only the other templates.
    if (SLinkOperations.getTarget(_context.getNode(), "template", false) != null) {
      SetSequence.fromSet(includedTemplates).removeElement(SLinkOperations.getTarget(_context.getNode(), "template", false));
    }
    return SetSequence.fromSet(includedTemplates).toListSequence();
  }

  public static Iterable sourceNodesQuery_5979335925133302143(IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    return SNodeOperations.getDescendants(_context.getNode(), "jetbrains.mps.webr.stateless.template.structure.JsRootReferenceText", false, new String[]{});
  }

  public static Iterable sourceNodesQuery_3826953746581908841(IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    // The behavior method resolves dependencies from every IDependencyElement descendant of the
    // node.
    return JsRoot_Behavior.collectDependencies_1233682478703(_context.getNode(), SNodeOperations.getDescendants(_context.getNode(), "webr.javascript.structure.IDependencyElement", false, new String[]{}));
  }

  public static Iterable sourceNodesQuery_3729486440978941616(IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    return SNodeOperations.getDescendants(_context.getNode(), "jetbrains.mps.webr.stateless.template.structure.StylesheetReferenceText", false, new String[]{});
  }

  /**
   * Null-safe inequality: ("a", null) gives true, (null, null) gives false, and otherwise equals()
   * decides.
   */
  private static boolean neq_x583g4_a0a0a0a0a0b0b(Object a, Object b) {
    return !((a != null ? a.equals(b) : a == b));
  }

  /**
   * Same logic as the helper above; the stylesheet rule uses this copy.
   */
  private static boolean neq_x583g4_a0a0a0a0a0b0c(Object a, Object b) {
    return !((a != null ? a.equals(b) : a == b));
  }
}
