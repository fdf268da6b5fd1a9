/*
 * Static behavior for localizable message nodes: reading, generating and checking the message id
 * kept in the "id" property, and numbering the message's parameter parts. The virtual_ methods
 * hold the default bodies. The call_ methods look up the behavior descriptor of the node's
 * concrete concept and invoke the virtual method by name, so a subconcept's override wins. The
 * callSuper_ methods run the version above a given concept. Ids come from generateId or
 * regenerateId: the root name from the dispatched getRootName, a dot, then MessageIdUtil.genName.
 */
package jetbrains.mps.internationalization.behavior;

import jetbrains.mps.internationalization.utils.MessageIdUtil;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SPropertyOperations;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.behaviour.BehaviorManager;
import jetbrains.mps.smodel.language.ConceptRegistry;
import jetbrains.mps.smodel.runtime.BehaviorDescriptor;

public class LocalizableMessage_Behavior {
  public static void init(SNode thisNode) {
  }

  /**
   * Default id is the raw property, which may be null or empty; getIdAndCheck is the variant that
   * rejects those.
   */
  public static String virtual_getId_6315199062417433849(SNode thisNode) {
    return SPropertyOperations.getString(thisNode, "id");
  }

  /**
   * Overwrites any existing id unconditionally, for example root name "login" and genName "hello"
   * give "login.hello". The root name goes through the dispatcher so a subconcept's getRootName is
   * honoured.
   */
  public static void virtual_regenerateId_6315199062417437906(SNode thisNode) {
    SPropertyOperations.set(thisNode, "id", call_getRootName_6315199062417512972(thisNode) + "." + MessageIdUtil.genName(thisNode));
  }

  /**
   * Picks the name of the containing root by its concept: a BaseTemplate uses its own
   * templateName, while both controller kinds use the templateName of the node their "template"
   * link targets. Any other root falls back to its "name" property.
   */
  public static String virtual_getRootName_6315199062417512972(SNode thisNode) {
    SNode node = SNodeOperations.getContainingRoot(thisNode);
    if (SNodeOperations.isInstanceOf(node, "jetbrains.mps.webr.baseTemplate.structure.BaseTemplate")) {
      return SPropertyOperations.getString(SNodeOperations.cast(node, "jetbrains.mps.webr.baseTemplate.structure.BaseTemplate"), "templateName");
    } else if (SNodeOperations.isInstanceOf(node, "webr.templateLanguage.structure.TemplateController")) {
      return SPropertyOperations.getString(SLinkOperations.getTarget(SNodeOperations.cast(node, "webr.templateLanguage.structure.TemplateController"), "template", false), "templateName");
    } else if (SNodeOperations.isInstanceOf(node, "webr.templateLanguage.structure.ClientSideController")) {
      return SPropertyOperations.getString(SLinkOperations.getTarget(SNodeOperations.cast(node, "webr.templateLanguage.structure.ClientSideController"), "template", false), "templateName");
    } else {
      return (String)node.getProperty("name");
    }
  }

  /**
   * Generates only when the id is null or empty, so an id already set, even by hand, stays stable;
   * use regenerateId to force a new one.
   */
  public static void virtual_generateId_6315199062417438189(SNode thisNode) {
    if (isEmpty_n0gsxc_a0a0e(SPropertyOperations.getString(thisNode, "id"))) {
      call_regenerateId_6315199062417437906(thisNode);
    }
  }

  /**
   * The check and the returned value both come from the dispatched getId, which a subconcept may
   * extend.
   */
  public static String virtual_getIdAndCheck_6315199062417433900(SNode thisNode) {
    // Both the emptiness check and the returned value use the dispatched getId, so a variant is
    // checked on its composed id.
    String id = call_getId_6315199062417433849(thisNode);
    // Null and the empty string both count as undefined; the exception message names the node by
    // genName because it has no id to show.
    if (isEmpty_n0gsxc_a0a0f(id)) {
      throw new IllegalStateException("Undefined id for node [" + MessageIdUtil.genName(thisNode) + "]");
    }
    return id;
  }

  /**
   * Dispatch pattern shared by every call_ method: resolve the descriptor for the node's actual
   * concept, view the node as LocalizableMessage and invoke the virtual method by name. The
   * PARAMETERS array gives the signature. A LocalizableVariant node, for example, lands in
   * LocalizableVariant_Behavior's getId here.
   */
  public static String call_getId_6315199062417433849(SNode thisNode) {
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(thisNode);
    return (String)bd.invoke(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), "virtual_getId_6315199062417433849", PARAMETERS_6315199062417433849);
  }

  public static void call_regenerateId_6315199062417437906(SNode thisNode) {
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(thisNode);
    bd.invoke(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), "virtual_regenerateId_6315199062417437906", PARAMETERS_6315199062417437906);
  }

  public static String call_getRootName_6315199062417512972(SNode thisNode) {
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(thisNode);
    return (String)bd.invoke(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), "virtual_getRootName_6315199062417512972", PARAMETERS_6315199062417512972);
  }

  public static void call_generateId_6315199062417438189(SNode thisNode) {
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(thisNode);
    bd.invoke(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), "virtual_generateId_6315199062417438189", PARAMETERS_6315199062417438189);
  }

  public static String call_getIdAndCheck_6315199062417433900(SNode thisNode) {
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(thisNode);
    return (String)bd.invoke(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), "virtual_getIdAndCheck_6315199062417433900", PARAMETERS_6315199062417433900);
  }

  /**
   * Runs the implementation inherited above callerConceptFqName, letting an override extend the
   * parent body without dispatching back to itself.
   */
  public static String callSuper_getId_6315199062417433849(SNode thisNode, String callerConceptFqName) {
    return (String)BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), callerConceptFqName, "virtual_getId_6315199062417433849", PARAMETERS_6315199062417433849);
  }

  public static void callSuper_regenerateId_6315199062417437906(SNode thisNode, String callerConceptFqName) {
    BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), callerConceptFqName, "virtual_regenerateId_6315199062417437906", PARAMETERS_6315199062417437906);
  }

  public static String callSuper_getRootName_6315199062417512972(SNode thisNode, String callerConceptFqName) {
    return (String)BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), callerConceptFqName, "virtual_getRootName_6315199062417512972", PARAMETERS_6315199062417512972);
  }

  public static void callSuper_generateId_6315199062417438189(SNode thisNode, String callerConceptFqName) {
    BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), callerConceptFqName, "virtual_generateId_6315199062417438189", PARAMETERS_6315199062417438189);
  }

  public static String callSuper_getIdAndCheck_6315199062417433900(SNode thisNode, String callerConceptFqName) {
    return (String)BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(thisNode, "jetbrains.mps.internationalization.structure.LocalizableMessage"), callerConceptFqName, "virtual_getIdAndCheck_6315199062417433900", PARAMETERS_6315199062417433900);
  }

  /**
   * Returns the position of part among the parameter-like parts only: ExpressionParameter,
   * ContentParameter and ConditionalPart. Other parts are skipped in the count. Matching is by
   * identity, and -1 means part is not a child here. Example: parts [text, expr A, text,
   * conditional B] give indexOf(B) = 1, because the counter is read before B itself is counted.
   */
  public static int indexOf_5114297017991568277(SNode thisNode, SNode part) {
    int i = 0;
    for (SNode p : SLinkOperations.getTargets(thisNode, "parts", true)) {
      if (p == part) {
        return i;
      }
      if (SNodeOperations.isInstanceOf(p, "jetbrains.mps.internationalization.structure.ExpressionParameter") || SNodeOperations.isInstanceOf(p, "jetbrains.mps.internationalization.structure.ContentParameter") || SNodeOperations.isInstanceOf(p, "jetbrains.mps.internationalization.structure.ConditionalPart")) {
        i++;
      }
    }
    return -1;
  }

  /**
   * Null-or-empty test used by generateId; the identical helper below serves getIdAndCheck.
   */
  public static boolean isEmpty_n0gsxc_a0a0e(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isEmpty_n0gsxc_a0a0f(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Reflective signatures passed to invoke, one per virtual method; each method takes only the
   * node, so all five arrays hold just SNode.class.
   */
  private static Class[] PARAMETERS_6315199062417433849 = new Class[]{SNode.class};
  private static Class[] PARAMETERS_6315199062417437906 = new Class[]{SNode.class};
  private static Class[] PARAMETERS_6315199062417512972 = new Class[]{SNode.class};
  private static Class[] PARAMETERS_6315199062417438189 = new Class[]{SNode.class};
  private static Class[] PARAMETERS_6315199062417433900 = new Class[]{SNode.class};
}
