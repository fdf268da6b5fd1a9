// Stand-in for the language workbench (not the original): types nodes by applying the inference
// rules of the node's language (<namespace>.Language's typesystem). A node's type starts as a
// variable; an equation binds it, and an inequality binds a still free variable to its bound.
// Errors that rules report are kept.
package jetbrains.mps.typesystem.inference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jetbrains.mps.errors.messageTargets.MessageTarget;
import jetbrains.mps.lang.typesystem.runtime.InferenceRule_Runtime;
import jetbrains.mps.lang.typesystem.runtime.IsApplicableStatus;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.language.LanguageRuntime;

public class TypeCheckingContext {
  private static final String VARIABLE = "typeVariable";
  private static final Map<String, Set<InferenceRule_Runtime>> ourRules = new HashMap<String, Set<InferenceRule_Runtime>>();
  private final Map<SNode, SNode> myTypes = new HashMap<SNode, SNode>();
  private final Map<SNode, SNode> myBindings = new HashMap<SNode, SNode>();
  private final List<String> myErrors = new ArrayList<String>();

  public SNode typeOf(SNode node, String ruleModel, String ruleId, boolean addDependency) {
    SNode type = myTypes.get(node);
    if (type == null) {
      type = new SNode(null, VARIABLE);
      myTypes.put(node, type);
      for (InferenceRule_Runtime rule : rules(node)) {
        IsApplicableStatus status = rule.isApplicableAndPattern(node);
        if (status.isApplicable()) {
          rule.applyRule(node, this, status);
        }
      }
    }
    return resolve(type);
  }

  public void createEquation(SNode left, SNode right, EquationInfo info) {
    left = resolve(left);
    right = resolve(right);
    // When neither side is a variable, this stub records nothing and reports no error, whereas MPS
    // reports a mismatch for two differing types.
    if (isVariable(left)) {
      myBindings.put(left, right);
    } else if (isVariable(right)) {
      myBindings.put(right, left);
    }
  }

  public void createLessThanInequality(SNode subtype, SNode supertype, boolean checkOnly, boolean inference, EquationInfo info) {
    subtype = resolve(subtype);
    // This stub ignores checkOnly and binds a free subtype to the supertype, whereas in MPS a
    // check-only inequality is only checked and is not used to infer types.
    if (isVariable(subtype)) {
      myBindings.put(subtype, resolve(supertype));
    }
  }

  public void reportTypeError(SNode node, String message, String ruleModel, String ruleId, Object intentionProvider, MessageTarget target) {
    myErrors.add(node + ": " + message);
  }

  public List<String> getErrors() {
    return myErrors;
  }

  static boolean isVariable(SNode type) {
    return type != null && VARIABLE.equals(type.getConceptFqName());
  }

  private SNode resolve(SNode type) {
    while (myBindings.containsKey(type)) {
      type = myBindings.get(type);
    }
    return type;
  }

  private static synchronized Set<InferenceRule_Runtime> rules(SNode node) {
    String concept = (node == null ? "" : node.getConceptFqName());
    int structure = concept.lastIndexOf(".structure.");
    String namespace = (structure < 0 ? "" : concept.substring(0, structure));
    if (!(ourRules.containsKey(namespace))) {
      Set<InferenceRule_Runtime> rules = Collections.emptySet();
      try {
        rules = ((LanguageRuntime) Class.forName(namespace + ".Language").newInstance()).getTypesystem().getInferenceRules();
      } catch (ReflectiveOperationException | ClassCastException notLoaded) {
        // a language without a loaded runtime has no rules here
      }
      ourRules.put(namespace, rules);
    }
    return ourRules.get(namespace);
  }
}
