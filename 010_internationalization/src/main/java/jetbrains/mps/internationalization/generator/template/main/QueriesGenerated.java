/*
 * Holds the static condition and value queries that a model-to-text generator calls by name while
 * it turns internationalization models (localizable messages, reusable message lists, conditional
 * message parts, date and number formatting nodes) into output. Each method reads the current
 * input node or input model from the context object it is given and returns a boolean, a property
 * value, a single source node or a sequence of source nodes. The methods share no state and can be
 * called in any order. The list-building queries put conditional parts next to their content and
 * insert properties comment nodes, which the two nested quotation classes at the end of the file
 * create.
 */
package jetbrains.mps.internationalization.generator.template.main;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.generator.template.BaseMappingRuleContext;
import jetbrains.mps.generator.template.CreateRootRuleContext;
import jetbrains.mps.generator.template.IfMacroContext;
import jetbrains.mps.generator.template.PropertyMacroContext;
import jetbrains.mps.generator.template.SourceSubstituteMacroNodeContext;
import jetbrains.mps.generator.template.SourceSubstituteMacroNodesContext;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.behavior.LocalizableMessage_Behavior;
import jetbrains.mps.internationalization.utils.FilterNodesUtil;
import jetbrains.mps.internationalization.utils.MessageIdUtil;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SConceptOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SModelOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.project.GlobalScope;
import jetbrains.mps.smodel.IOperationContext;
import jetbrains.mps.smodel.SModel;
import jetbrains.mps.smodel.SModelUtil_new;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.typesystem.inference.TypeChecker;

/**
 * Every member is static and the constructor creates no fields, so each result depends only on the
 * context passed in; the operationContext parameter is not read by any method here.
 */
public class QueriesGenerated {
  public QueriesGenerated() {
  }

  /**
   * Lets the root be created when the input model has at least one ReusableMessagesList or at
   * least one LocalizableMessage node of any kind, reusable ones included.
   */
  public static boolean createRootRule_Condition_7413915749499904438(final IOperationContext operationContext, final CreateRootRuleContext _context) {
    SModel model = _context.getInputModel();
    return ListSequence.fromList(SModelOperations.getNodes(model, "jetbrains.mps.internationalization.structure.ReusableMessagesList")).isNotEmpty() || ListSequence.fromList(SModelOperations.getNodes(model, "jetbrains.mps.internationalization.structure.LocalizableMessage")).isNotEmpty();
  }

  /**
   * Stricter than the previous condition: reusable messages are filtered out first, so a model
   * whose only LocalizableMessage nodes are ReusableMessage instances gives false.
   */
  public static boolean createRootRule_Condition_7413915749499904303(final IOperationContext operationContext, final CreateRootRuleContext _context) {
    SModel model = _context.getInputModel();
    final List<SNode> messages = ListSequence.fromList(SModelOperations.getNodes(model, "jetbrains.mps.internationalization.structure.LocalizableMessage")).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return !(SNodeOperations.isInstanceOf(it, "jetbrains.mps.internationalization.structure.ReusableMessage"));
      }
    }).toListSequence();
    return ListSequence.fromList(messages).isNotEmpty();
  }

  /**
   * Paired with the next condition. The two are exact complements on the node just before the
   * current one, so exactly one of the two rules applies to any node.
   */
  public static boolean baseMappingRule_Condition_4406670302252796968(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    // For the first element there is no previous sibling, and the condition is then expected to
    // give false, which routes that node to the complementary rule.
    SNode prevElem = SNodeOperations.getPrevSibling(_context.getNode());
    return SNodeOperations.isInstanceOf(prevElem, "jetbrains.mps.internationalization.structure.ConditionalPart");
  }

  public static boolean baseMappingRule_Condition_4406670302252797080(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    SNode prevElem = SNodeOperations.getPrevSibling(_context.getNode());
    return !(SNodeOperations.isInstanceOf(prevElem, "jetbrains.mps.internationalization.structure.ConditionalPart"));
  }

  /**
   * Together with the next query, this chooses between a rule for localizable expressions inside
   * template content and a rule for nodes inside a base HTML template. The same pair appears again
   * below for a second pair of rules.
   */
  public static boolean baseMappingRule_Condition_3479796791658134674(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    return FilterNodesUtil.localizableExpressionIsInTemplateContent(_context.getNode());
  }

  public static boolean baseMappingRule_Condition_3479796791658134680(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    return FilterNodesUtil.isInBaseHtmlTemplate(_context.getNode());
  }

  public static boolean baseMappingRule_Condition_6867877347599571692(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    return FilterNodesUtil.localizableExpressionIsInTemplateContent(_context.getNode());
  }

  public static boolean baseMappingRule_Condition_6867877347599571699(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    return FilterNodesUtil.isInBaseHtmlTemplate(_context.getNode());
  }

  /**
   * Both of these rules fire only for nodes that lie inside a stateless template. The combined
   * condition after them accepts either kind of template.
   */
  public static boolean baseMappingRule_Condition_6770348535053320392(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    return FilterNodesUtil.isInStatelessTemplate(_context.getNode());
  }

  public static boolean baseMappingRule_Condition_9128580555809413241(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    return FilterNodesUtil.isInStatelessTemplate(_context.getNode());
  }

  public static boolean baseMappingRule_Condition_7116575335642563045(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    return FilterNodesUtil.isInBaseHtmlTemplate(_context.getNode()) || FilterNodesUtil.isInStatelessTemplate(_context.getNode());
  }

  /**
   * Picks out expressions whose inferred type is one of seven primitive types: int, boolean, long,
   * short, byte, float or double. A char type, a reference type such as String, or any other type
   * gives false.
   */
  public static boolean baseMappingRule_Condition_914996941026684950(final IOperationContext operationContext, final BaseMappingRuleContext _context) {
    // The computed type of the node's "expression" child is cast to Type so that the instance
    // checks on the next line can be made against the concrete type concepts.
    SNode t = SNodeOperations.cast(TypeChecker.getInstance().getTypeOf(SLinkOperations.getTarget(_context.getNode(), "expression", true)), "jetbrains.mps.baseLanguage.structure.Type");
    return SNodeOperations.isInstanceOf(t, "jetbrains.mps.baseLanguage.structure.IntegerType") || SNodeOperations.isInstanceOf(t, "jetbrains.mps.baseLanguage.structure.BooleanType") || SNodeOperations.isInstanceOf(t, "jetbrains.mps.baseLanguage.structure.LongType") || SNodeOperations.isInstanceOf(t, "jetbrains.mps.baseLanguage.structure.ShortType") || SNodeOperations.isInstanceOf(t, "jetbrains.mps.baseLanguage.structure.ByteType") || SNodeOperations.isInstanceOf(t, "jetbrains.mps.baseLanguage.structure.FloatType") || SNodeOperations.isInstanceOf(t, "jetbrains.mps.baseLanguage.structure.DoubleType");
  }

  /**
   * Many of the property macros below return the checked id of the current message node itself;
   * others apply the same call to the node reached through the "text" link instead.
   */
  public static Object propertyMacro_GetPropertyValue_5114297017991790802(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_5114297017991790838(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_4406670302252418130(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(_context.getNode());
  }

  /**
   * Copies the node's "text" property through unchanged; the value is a literal piece of the
   * message.
   */
  public static Object propertyMacro_GetPropertyValue_4406670302252797044(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return SPropertyOperations.getString(_context.getNode(), "text");
  }

  /**
   * Turns the model's dotted long name into a path: "a.b.i18n" becomes "a/b/i18n".
   */
  public static Object propertyMacro_GetPropertyValue_8890681074989666767(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return _context.getInputModel().getLongName().replace('.', '/');
  }

  /**
   * The same path with the node's name appended: model "a.b" and name "Messages" give
   * "a/b/Messages".
   */
  public static Object propertyMacro_GetPropertyValue_1210603554223155499(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return _context.getInputModel().getLongName().replace('.', '/') + "/" + SPropertyOperations.getString(_context.getNode(), "name");
  }

  /**
   * Uses the plain id call, unlike the checking variant that the other message macros call.
   */
  public static Object propertyMacro_GetPropertyValue_8890681074989801695(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getId_6315199062417433849(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_8890681074989803217(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return MessageIdUtil.genRawName(_context.getNode());
  }

  /**
   * The message is reached through the "text" link rather than being the context node, so the id
   * belongs to the linked message and not to the node that refers to it.
   */
  public static Object propertyMacro_GetPropertyValue_1210603554222757925(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(SLinkOperations.getTarget(_context.getNode(), "text", false));
  }

  public static Object propertyMacro_GetPropertyValue_1210603554222636637(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(SLinkOperations.getTarget(_context.getNode(), "text", false));
  }

  public static Object propertyMacro_GetPropertyValue_1210603554222849513(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_1210603554222849519(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return MessageIdUtil.genRawName(_context.getNode());
  }

  /**
   * Adds a fixed "_en" suffix to the name, so "Greeting" becomes "Greeting_en".
   */
  public static Object propertyMacro_GetPropertyValue_1210603554222906003(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return SPropertyOperations.getString(_context.getNode(), "name") + "_en";
  }

  public static Object propertyMacro_GetPropertyValue_3479796791658134521(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_6770348535053352640(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_6343165579001708046(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(_context.getNode());
  }

  public static Object propertyMacro_GetPropertyValue_6343165579001749578(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(SLinkOperations.getTarget(_context.getNode(), "text", false));
  }

  public static Object propertyMacro_GetPropertyValue_2408943431036359228(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(SLinkOperations.getTarget(_context.getNode(), "text", false));
  }

  public static Object propertyMacro_GetPropertyValue_2408943431036419292(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(SLinkOperations.getTarget(_context.getNode(), "text", false));
  }

  public static Object propertyMacro_GetPropertyValue_122687316211230604(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return LocalizableMessage_Behavior.call_getIdAndCheck_6315199062417433900(_context.getNode());
  }

  /**
   * Follows the "messageId" link and reads that node's "id" property. If the link has no target,
   * the result depends on how the property helper handles a null node.
   */
  public static Object propertyMacro_GetPropertyValue_7230676876595400736(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return SPropertyOperations.getString(SLinkOperations.getTarget(_context.getNode(), "messageId", false), "id");
  }

  /**
   * Uses the variant that takes a default; when "configScope" is unset, null is returned instead
   * of a value.
   */
  public static Object propertyMacro_GetPropertyValue_5127218427938134598(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return SPropertyOperations.getString_def(_context.getNode(), "configScope", null);
  }

  /**
   * Builds the generated name by appending "Localization": name "App" gives "AppLocalization".
   */
  public static Object propertyMacro_GetPropertyValue_5127218427938134653(final IOperationContext operationContext, final PropertyMacroContext _context) {
    return SPropertyOperations.getString(_context.getNode(), "name") + "Localization";
  }

  /**
   * Same filter and test as the second root condition, here used to guard a part of a template
   * rather than the creation of a whole root.
   */
  public static boolean ifMacro_Condition_4792529708082557565(final IOperationContext operationContext, final IfMacroContext _context) {
    final List<SNode> messages = ListSequence.fromList(SModelOperations.getNodes(_context.getInputModel(), "jetbrains.mps.internationalization.structure.LocalizableMessage")).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return !(SNodeOperations.isInstanceOf(it, "jetbrains.mps.internationalization.structure.ReusableMessage"));
      }
    }).toListSequence();
    return ListSequence.fromList(messages).isNotEmpty();
  }

  /**
   * True as soon as the input model contains any ReusableMessagesList node.
   */
  public static boolean ifMacro_Condition_1210603554223156143(final IOperationContext operationContext, final IfMacroContext _context) {
    return ListSequence.fromList(SModelOperations.getNodes(_context.getInputModel(), "jetbrains.mps.internationalization.structure.ReusableMessagesList")).isNotEmpty();
  }

  /**
   * Guards the template part that uses the optional "default" child, which the matching source
   * query further down returns.
   */
  public static boolean ifMacro_Condition_4251945201431291547(final IOperationContext operationContext, final IfMacroContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "default", true) != null;
  }

  /**
   * These queries substitute a single child (condition, content or expression) of the current node
   * as the source for a template fragment.
   */
  public static SNode sourceNodeQuery_5114297017991624563(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "condition", true);
  }

  public static SNode sourceNodeQuery_1423092814829463859(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "content", true);
  }

  public static SNode sourceNodeQuery_5114297017991752969(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "expression", true);
  }

  /**
   * Identity queries: the template fragment is generated from the current node itself.
   */
  public static SNode sourceNodeQuery_4406670302252758490(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_4406670302252758498(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_4406670302252758506(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_8890681074989885222(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_1057526599774332897(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_3479796791658134572(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_6770348535053352691(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_1423092814829539727(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "content", true);
  }

  public static SNode sourceNodeQuery_122687316211230658(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return _context.getNode();
  }

  public static SNode sourceNodeQuery_6343165579001739636(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "expression", true);
  }

  public static SNode sourceNodeQuery_7230676876595401041(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "datetime", true);
  }

  /**
   * "dateFormat" is followed with the child flag set to false, so the node it names can lie
   * outside the current subtree.
   */
  public static SNode sourceNodeQuery_7230676876595401052(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "dateFormat", false);
  }

  public static SNode sourceNodeQuery_4251945201431279745(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "source", true);
  }

  public static SNode sourceNodeQuery_4251945201431426073(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "dateFormat", false);
  }

  public static SNode sourceNodeQuery_4251945201431279767(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "zone", true);
  }

  public static SNode sourceNodeQuery_4251945201431291551(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "default", true);
  }

  /**
   * When "referenceTime" is absent, a new NullLiteral node is created and returned in its place,
   * so the template always gets a node and produces a null literal in the output.
   */
  public static SNode sourceNodeQuery_6173552745501645604(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return (SLinkOperations.getTarget(_context.getNode(), "referenceTime", true) == null ? SConceptOperations.createNewNode("jetbrains.mps.baseLanguage.structure.NullLiteral", null) : SLinkOperations.getTarget(_context.getNode(), "referenceTime", true));
  }

  public static SNode sourceNodeQuery_7116575335642563058(final IOperationContext operationContext, final SourceSubstituteMacroNodeContext _context) {
    return SLinkOperations.getTarget(_context.getNode(), "expression", true);
  }

  /**
   * Returns the node's parts with the content of each conditional part placed directly after that
   * part, so the output walks condition, content, next part.
   */
  public static Iterable sourceNodesQuery_4406670302252718416(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    // The list is changed in place by the visitor below, and the same list object is returned.
    final List<SNode> result = SLinkOperations.getTargets(_context.getNode(), "parts", true);
    // Walks the parts from last to first. Each insertion position comes from indexOf on the list
    // as it stands at that moment, so earlier insertions cannot make a later lookup point at the
    // wrong slot.
    ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "parts", true)).reversedList().visitAll(new IVisitor<SNode>() {
      public void visit(SNode part) {
        if (SNodeOperations.isInstanceOf(part, "jetbrains.mps.internationalization.structure.ConditionalPart")) {
          // Example: parts [A, C1, B, C2], with C1 and C2 conditional. Visiting C2 gives [A, C1,
          // B, C2, c2]; visiting C1 finds it at index 1 and inserts at 2, giving [A, C1, c1, B,
          // C2, c2].
          ListSequence.fromList(result).insertElement(ListSequence.fromList(result).indexOf(part) + 1, SLinkOperations.getTarget(SNodeOperations.cast(part, "jetbrains.mps.internationalization.structure.ConditionalContentPart"), "content", true));
        }
      }
    });
    return result;
  }

  /**
   * Same interleaving as the query above, but the node inserted after each conditional part is its
   * "message" child, reached through a cast to ConditionalExpressionPart.
   */
  public static Iterable sourceNodesQuery_4406670302252718823(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    final List<SNode> result = SLinkOperations.getTargets(_context.getNode(), "parts", true);
    ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "parts", true)).reversedList().visitAll(new IVisitor<SNode>() {
      public void visit(SNode part) {
        if (SNodeOperations.isInstanceOf(part, "jetbrains.mps.internationalization.structure.ConditionalPart")) {
          ListSequence.fromList(result).insertElement(ListSequence.fromList(result).indexOf(part) + 1, SLinkOperations.getTarget(SNodeOperations.cast(part, "jetbrains.mps.internationalization.structure.ConditionalExpressionPart"), "message", true));
        }
      }
    });
    return result;
  }

  public static Iterable sourceNodesQuery_4406670302252718778(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    final List<SNode> result = SLinkOperations.getTargets(_context.getNode(), "parts", true);
    ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "parts", true)).reversedList().visitAll(new IVisitor<SNode>() {
      public void visit(SNode part) {
        if (SNodeOperations.isInstanceOf(part, "jetbrains.mps.internationalization.structure.ConditionalPart")) {
          ListSequence.fromList(result).insertElement(ListSequence.fromList(result).indexOf(part) + 1, SLinkOperations.getTarget(SNodeOperations.cast(part, "jetbrains.mps.internationalization.structure.ConditionalExpressionPart"), "message", true));
        }
      }
    });
    return result;
  }

  /**
   * Returns every ReusableMessagesList in the input model; an empty model gives an empty sequence.
   */
  public static Iterable sourceNodesQuery_1210603554223155490(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    return SModelOperations.getNodes(_context.getInputModel(), "jetbrains.mps.internationalization.structure.ReusableMessagesList");
  }

  /**
   * Builds a flat sequence of messages grouped by root. Before each group it puts a properties
   * comment whose text is the model long name, a dot and the root's name.
   */
  public static Iterable sourceNodesQuery_8890681074989668866(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    final SModel model = _context.getInputModel();
    final List<SNode> messages = ListSequence.fromList(SModelOperations.getNodes(model, "jetbrains.mps.internationalization.structure.LocalizableMessage")).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        // Both reusable messages and messages that sit directly inside a reusable message are
        // dropped, so only ordinary messages appear in this output.
        return !(SNodeOperations.isInstanceOf(it, "jetbrains.mps.internationalization.structure.ReusableMessage")) && !(SNodeOperations.isInstanceOf(SNodeOperations.getParent(it), "jetbrains.mps.internationalization.structure.ReusableMessage"));
      }
    }).toListSequence();
    // Messages are sorted before grouping. A header is emitted whenever two neighbours have
    // different roots, so if the sort leaves the messages of one root apart, that root gets more
    // than one header.
    MessageIdUtil.sortMessageNodes(messages);
    Iterable<SNode> result = Sequence.fromClosure(new ISequenceClosure<SNode>() {
      public Iterable<SNode> iterable() {
        return messages;
      }
    });
    // Works from the end of the list back to the start, so every insertion point is at or below
    // the earlier ones and take(i) still counts only original messages.
    for(int i = ListSequence.fromList(messages).count() - 1;i >= 0;i--) {
      if (i == 0 || messages.get(i).getContainingRoot() != messages.get(i - 1).getContainingRoot()) {
        // take(i) keeps the first i elements and tail(count - i) keeps everything from position i
        // on. Example: [m0(R1), m1(R1), m2(R2)]: at i=2 this gives [m0, m1, hR2, m2]; at i=0,
        // tail(4) keeps all, giving [hR1, m0, m1, hR2, m2].
        result = Sequence.fromIterable(Sequence.fromIterable(result).take(i)).concat(Sequence.fromIterable(Sequence.singleton(new QuotationClass_x583g4_a0a0a0a0a0a0f0lc().createNode(model.getLongName() + "." + messages.get(i).getContainingRoot().getName())))).concat(Sequence.fromIterable(result).tail(Sequence.fromIterable(result).count() - i));
      }
    }
    return result;
  }

  /**
   * Lazily yields, for each "text" child: a comment node holding its description if that is
   * non-empty, then the child itself, then each of its "variant" children. A new iterator is built
   * on every call to iterator().
   */
  public static Iterable sourceNodesQuery_1057526599774227648(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    return (Iterable)Sequence.fromClosure(new ISequenceClosure<SNode>() {
      public Iterable<SNode> iterable() {
        return new Iterable<SNode>() {
          public Iterator<SNode> iterator() {
            return new YieldingIterator<SNode>() {
              // __CP__ is the resume point of the state machine. It starts at 0, which matches no
              // case label and so reaches the default branch. The other fields keep the current
              // outer and inner elements and their iterators between calls.
              private int __CP__ = 0;
              private SNode _2_m;
              private Iterator<SNode> _2_m_it;
              private SNode _9_mv;
              private Iterator<SNode> _9_mv_it;

              // Each call runs state steps until one yields a value (returns true) or the outer
              // list is used up (returns false). A break inside the switch leaves only the switch,
              // so the loop goes on with the new state.
              protected boolean moveToNext() {
                do {
                  switch(__CP__) {
                    default:
                      // Default falls through into case 4 and then case 5, so the first call
                      // creates the outer iterator, takes the first element and checks its
                      // description in one pass.
                      _2_m_it = ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "text", true)).iterator();
                    case 4: 
                      // With no more "text" children the state moves to 1, and case 1 ends the
                      // iteration.
                      if (!(_2_m_it.hasNext())) {
                        __CP__ = 1;
                        break;
                      }
                      _2_m = _2_m_it.next();
                    case 5: 
                      // A description that is null or empty skips the comment: state 7 yields the
                      // message directly. Otherwise the path runs through states 6 and 8.
                      if (isNotEmpty_x583g4_a0a0f0a0a0a0a0a0a0a0a0a0a0a0mc(SPropertyOperations.getString(_2_m, "description"))) {
                        __CP__ = 6;
                        break;
                      }
                      __CP__ = 7;
                      break;
                    // State 6 only moves on to state 8, where the comment is yielded.
                    case 6: 
                      __CP__ = 8;
                      break;
                    // After the message is yielded, state 9 starts the loop over its variants.
                    case 7: 
                      __CP__ = 9;
                      this.yield(_2_m);
                      return true;
                    // The comment is yielded with the next state set to 7, so the message itself
                    // follows it on the next call.
                    case 8: 
                      __CP__ = 7;
                      this.yield(new QuotationClass_x583g4_a0a1a6a0a0a0a0a0a0a0a0a0a0a0a46().createNode(SPropertyOperations.getString(_2_m, "description")));
                      return true;
                    case 9: 
                      // Case 9 falls straight into case 10 once the variant iterator exists, so a
                      // message with no variants goes at once to state 3.
                      _9_mv_it = ListSequence.fromList(SLinkOperations.getTargets(_2_m, "variant", true)).iterator();
                    case 10: 
                      // States 10, 11 and 12 take one variant per pass and yield it, then come
                      // back to 10; when the variants run out, state 3 sends control back to state
                      // 4 for the next outer element.
                      __CP__ = (_9_mv_it.hasNext() ? 11 : 3);
                      break;
                    case 11: 
                      _9_mv = _9_mv_it.next();
                      __CP__ = 12;
                      break;
                    case 12: 
                      __CP__ = 10;
                      this.yield(_9_mv);
                      return true;
                    case 3: 
                      __CP__ = 4;
                      break;
                    case 1: 
                      return false;
                    // No transition here sets __CP__ to -1, so this branch is only a guard.
                    case -1: 
                      assert false : "Internal error";
                      return false;
                  }
                } while(true);
              }
            };
          }
        };
      }
    });
  }

  /**
   * Interleaves the "message" child of each conditional part after that part, in the same way as
   * the earlier expression-part queries.
   */
  public static Iterable sourceNodesQuery_3479796791658134529(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    final List<SNode> result = SLinkOperations.getTargets(_context.getNode(), "parts", true);
    ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "parts", true)).reversedList().visitAll(new IVisitor<SNode>() {
      public void visit(SNode part) {
        if (SNodeOperations.isInstanceOf(part, "jetbrains.mps.internationalization.structure.ConditionalPart")) {
          ListSequence.fromList(result).insertElement(ListSequence.fromList(result).indexOf(part) + 1, SLinkOperations.getTarget(SNodeOperations.cast(part, "jetbrains.mps.internationalization.structure.ConditionalExpressionPart"), "message", true));
        }
      }
    });
    return result;
  }

  /**
   * Interleaves "content" children, like the first parts query.
   */
  public static Iterable sourceNodesQuery_6770348535053352648(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    final List<SNode> result = SLinkOperations.getTargets(_context.getNode(), "parts", true);
    ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "parts", true)).reversedList().visitAll(new IVisitor<SNode>() {
      public void visit(SNode part) {
        if (SNodeOperations.isInstanceOf(part, "jetbrains.mps.internationalization.structure.ConditionalPart")) {
          ListSequence.fromList(result).insertElement(ListSequence.fromList(result).indexOf(part) + 1, SLinkOperations.getTarget(SNodeOperations.cast(part, "jetbrains.mps.internationalization.structure.ConditionalContentPart"), "content", true));
        }
      }
    });
    return result;
  }

  /**
   * Returns the parts as they are, with no conditional content added, unlike the other parts
   * queries.
   */
  public static Iterable sourceNodesQuery_6343165579001708065(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    return SLinkOperations.getTargets(_context.getNode(), "parts", true);
  }

  /**
   * One more copy of the message-interleaving walk over parts, used by a different template.
   */
  public static Iterable sourceNodesQuery_122687316211230615(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    final List<SNode> result = SLinkOperations.getTargets(_context.getNode(), "parts", true);
    ListSequence.fromList(SLinkOperations.getTargets(_context.getNode(), "parts", true)).reversedList().visitAll(new IVisitor<SNode>() {
      public void visit(SNode part) {
        if (SNodeOperations.isInstanceOf(part, "jetbrains.mps.internationalization.structure.ConditionalPart")) {
          ListSequence.fromList(result).insertElement(ListSequence.fromList(result).indexOf(part) + 1, SLinkOperations.getTarget(SNodeOperations.cast(part, "jetbrains.mps.internationalization.structure.ConditionalExpressionPart"), "message", true));
        }
      }
    });
    return result;
  }

  /**
   * Passes through all "durationTypeReference" children in their stored order.
   */
  public static Iterable sourceNodesQuery_1174322880568(final IOperationContext operationContext, final SourceSubstituteMacroNodesContext _context) {
    return SLinkOperations.getTargets(_context.getNode(), "durationTypeReference", true);
  }

  /**
   * Used by the yielding iterator. Both null and "" count as empty, so neither adds a description
   * comment.
   */
  public static boolean isNotEmpty_x583g4_a0a0f0a0a0a0a0a0a0a0a0a0a0a0mc(String value) {
    return value != null && value.length() > 0;
  }

  /**
   * Creates a fresh PropertiesComment node whose "text" is the given parameter. The model query
   * above uses it for the per-root header lines.
   */
  public static class QuotationClass_x583g4_a0a0a0a0a0a0f0lc {
    public QuotationClass_x583g4_a0a0a0a0a0a0f0lc() {
    }

    public SNode createNode(Object parameter_1) {
      SNode result = null;
      new HashSet<>();
      {
        SNode quotedNode_2 = null;
        quotedNode_2 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.core.properties.structure.PropertiesComment", null, GlobalScope.getInstance(), false);
        SNode quotedNode1_5 = quotedNode_2;
        // The parameter is cast to String, so a non-String argument throws ClassCastException. The
        // callers above always pass a string.
        quotedNode1_5.setProperty("text", (String)parameter_1);
        result = quotedNode1_5;
      }
      return result;
    }
  }

  /**
   * Same construction as the class above; the yielding iterator uses it to emit a message
   * description as a comment placed before the message.
   */
  public static class QuotationClass_x583g4_a0a1a6a0a0a0a0a0a0a0a0a0a0a0a46 {
    public QuotationClass_x583g4_a0a1a6a0a0a0a0a0a0a0a0a0a0a0a46() {
    }

    public SNode createNode(Object parameter_1) {
      SNode result = null;
      new HashSet<>();
      {
        SNode quotedNode_2 = null;
        quotedNode_2 = SModelUtil_new.instantiateConceptDeclaration("jetbrains.mps.core.properties.structure.PropertiesComment", null, GlobalScope.getInstance(), false);
        SNode quotedNode1_5 = quotedNode_2;
        // A null description never reaches this call, because the caller first checks the string
        // with isNotEmpty.
        quotedNode1_5.setProperty("text", (String)parameter_1);
        result = quotedNode1_5;
      }
      return result;
    }
  }
}
