/*
 * Computes which fields of a template hierarchy a default constructor call can still bind. A field
 * counts as used once an argument in the call, or in any template of the hierarchy, points at it.
 * The virtual_ methods hold the default logic. The call_ methods find the behavior descriptor for
 * the node's concept and invoke the virtual method by name, so an overriding concept's version
 * runs. The callSuper_ methods run the version inherited above a given concept.
 */
package jetbrains.mps.webr.stateless.template.behavior;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SLinkOperations;
import jetbrains.mps.lang.smodel.generator.smodelAdapter.SNodeOperations;
import jetbrains.mps.smodel.SNode;
import jetbrains.mps.smodel.behaviour.BehaviorManager;
import jetbrains.mps.smodel.language.ConceptRegistry;
import jetbrains.mps.smodel.runtime.BehaviorDescriptor;

public class ITemplateDefaultConstructorCall_Behavior {
  public static void init(SNode thisNode) {
  }

  /**
   * Returns every hierarchy field minus the used ones, but currentField is removed from the used
   * set so it is still offered. Example: hierarchy fields a, b, c; this call binds a; a template
   * in the hierarchy binds b. With currentField a the result is a and c, and with currentField
   * null it is c.
   */
  public static Iterable<SNode> virtual_getConstructorCallUnbindFields_7382726484750295565(SNode thisNode, final SNode currentField) {
    // Arguments with no field target are filtered out before selecting, so used holds only
    // non-null fields.
    Iterable<SNode> used = ListSequence.fromList(SLinkOperations.getTargets(thisNode, "argument", true)).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return SLinkOperations.getTarget(it, "field", false) != null;
      }
    }).select(new ISelector<SNode, SNode>() {
      public SNode select(SNode it) {
        return SLinkOperations.getTarget(it, "field", false);
      }
    });
    // Adds the fields bound by the arguments of each template in the hierarchy of the template
    // this call refers to.
    used = Sequence.fromIterable(used).union(Sequence.fromIterable(Template_Behavior.call_getHierarchy_6432151392052896758(SLinkOperations.getTarget(thisNode, "template", false))).translate(new ITranslator2<SNode, SNode>() {
      public Iterable<SNode> translate(SNode it) {
        return ListSequence.fromList(SLinkOperations.getTargets(it, "argument", true)).where(new IWhereFilter<SNode>() {
          public boolean accept(SNode it) {
            return SLinkOperations.getTarget(it, "field", false) != null;
          }
        }).select(new ISelector<SNode, SNode>() {
          public SNode select(SNode it) {
            return SLinkOperations.getTarget(it, "field", false);
          }
        });
      }
    }));
    // Filtering by identity keeps currentField out of the subtracted set. A null currentField
    // excludes nothing, because used holds no nulls.
    return Sequence.fromIterable(Template_Behavior.call_getHierarchyFields_6432151392052949275(SLinkOperations.getTarget(thisNode, "template", false))).subtract(Sequence.fromIterable(used).where(new IWhereFilter<SNode>() {
      public boolean accept(SNode it) {
        return it != currentField;
      }
    }));
  }

  public static Iterable<SNode> virtual_getConstructorCallUnbindFields_7093576498823427434(SNode thisNode) {
    // Goes through the dispatching call_ method, not the static default, so a concept that
    // overrides the two-argument query also changes this one.
    return call_getConstructorCallUnbindFields_7382726484750295565(thisNode, null);
  }

  /**
   * Works like the unbind query but ignores this call's own arguments. Fields the call already
   * binds stay in the result, and only fields bound by the hierarchy's templates are removed.
   */
  public static Iterable<SNode> virtual_getConstructorCallFields_7093576498823510397(SNode thisNode) {
    Iterable<SNode> used = Sequence.fromIterable(Template_Behavior.call_getHierarchy_6432151392052896758(SLinkOperations.getTarget(thisNode, "template", false))).translate(new ITranslator2<SNode, SNode>() {
      public Iterable<SNode> translate(SNode it) {
        return ListSequence.fromList(SLinkOperations.getTargets(it, "argument", true)).where(new IWhereFilter<SNode>() {
          public boolean accept(SNode it) {
            return SLinkOperations.getTarget(it, "field", false) != null;
          }
        }).select(new ISelector<SNode, SNode>() {
          public SNode select(SNode it) {
            return SLinkOperations.getTarget(it, "field", false);
          }
        });
      }
    });
    return Sequence.fromIterable(Template_Behavior.call_getHierarchyFields_6432151392052949275(SLinkOperations.getTarget(thisNode, "template", false))).subtract(Sequence.fromIterable(used));
  }

  public static Iterable<SNode> call_getConstructorCallUnbindFields_7382726484750295565(SNode _this, SNode currentField) {
    // The cast checks that the node is an ITemplateDefaultConstructorCall before the reflective
    // call. currentField is the only extra argument, while the Class array lists both parameters
    // of the virtual method because the node itself fills the first one.
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(_this);
    return (Iterable<SNode>) bd.invoke(Object.class, SNodeOperations.cast(_this, "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"), "virtual_getConstructorCallUnbindFields_7382726484750295565", new Class[]{SNode.class, SNode.class}, new Object[]{currentField});
  }

  public static Iterable<SNode> call_getConstructorCallUnbindFields_7093576498823427434(SNode _this) {
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(_this);
    return (Iterable<SNode>) bd.invoke(Object.class, SNodeOperations.cast(_this, "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"), "virtual_getConstructorCallUnbindFields_7093576498823427434", new Class[]{SNode.class}, new Object[0]);
  }

  public static Iterable<SNode> call_getConstructorCallFields_7093576498823510397(SNode _this) {
    BehaviorDescriptor bd = ConceptRegistry.getInstance().getBehaviorDescriptorForInstanceNode(_this);
    return (Iterable<SNode>) bd.invoke(Object.class, SNodeOperations.cast(_this, "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"), "virtual_getConstructorCallFields_7093576498823510397", new Class[]{SNode.class}, new Object[0]);
  }

  public static Iterable<SNode> callSuper_getConstructorCallUnbindFields_7382726484750295565(SNode _this, String conceptFqName, SNode currentField) {
    // Method lookup starts above the concept named by conceptFqName, so an override can call this
    // to reuse the inherited result.
    return (Iterable<SNode>) BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(_this, "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"), conceptFqName, "virtual_getConstructorCallUnbindFields_7382726484750295565", new Class[]{SNode.class, SNode.class}, new Object[]{currentField});
  }

  public static Iterable<SNode> callSuper_getConstructorCallUnbindFields_7093576498823427434(SNode _this, String conceptFqName) {
    return (Iterable<SNode>) BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(_this, "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"), conceptFqName, "virtual_getConstructorCallUnbindFields_7093576498823427434", new Class[]{SNode.class}, new Object[0]);
  }

  public static Iterable<SNode> callSuper_getConstructorCallFields_7093576498823510397(SNode _this, String conceptFqName) {
    return (Iterable<SNode>) BehaviorManager.getInstance().invokeSuper(Object.class, SNodeOperations.cast(_this, "jetbrains.mps.webr.stateless.template.structure.ITemplateDefaultConstructorCall"), conceptFqName, "virtual_getConstructorCallFields_7093576498823510397", new Class[]{SNode.class}, new Object[0]);
  }
}
