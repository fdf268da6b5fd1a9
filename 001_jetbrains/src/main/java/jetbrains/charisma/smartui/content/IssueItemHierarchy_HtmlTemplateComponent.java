/*
 * Renders an issue hierarchy as a flat run of IssueItem child components, one per tree node, each
 * told how deep it sits. renderTemplate walks the tree held in the "hierarchy" parameter
 * depth-first, using an explicit stack instead of recursion. For each node it records the node's
 * issue, depth and ponaehal flag in fields, then builds the child from those fields plus
 * parameters passed straight through from this component. Each child is named after its issue, so
 * a later render can reuse that issue's existing component and only replace its parameters.
 * onEnter fills defaults for two Boolean parameters that rendering later unboxes.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.DequeSequence;
import jetbrains.mps.internal.collections.runtime.backports.Deque;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.youtrack.imageTool.stateful.AttachActions_HtmlTemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class IssueItemHierarchy_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Per-node state for the walk: renderTemplate overwrites these four fields for every node before
   * it builds that node's child, and doBuildComponentTree reads whatever values they last held.
   */
  private Entity issue;
  private IssueHierarchyNode node;
  private int level;
  private boolean ponaehal;

  public IssueItemHierarchy_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent or controller, the component gets the fixed template name "IssueItemHierarchy".
   */
  public IssueItemHierarchy_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueItemHierarchy", templateParameters);
  }

  public IssueItemHierarchy_HtmlTemplateComponent() {
    super(null, null, "IssueItemHierarchy");
  }

  protected void onEnter() {
    // "mark" and "allowRegularUiUpdate" are cast to Boolean when child parameters are built, and
    // "mark" is unboxed in an && expression, so a missing value would throw there; defaulting both
    // to false avoids that.
    if (getTemplateParameters().get("mark") == null) {
      getTemplateParameters().put("mark", false);
    }
    if (getTemplateParameters().get("allowRegularUiUpdate") == null) {
      getTemplateParameters().put("allowRegularUiUpdate", false);
    }
  }

  /**
   * Each stack entry pairs a node with the iterator over its children, so a parent can resume with
   * its next child once a subtree is done. Trace for root R with children A and B, where A has
   * child A1: R is drawn at level 0, then A at level 1, A1 at level 2 and B at level 1, after
   * which the stack empties and the loop ends. The root itself is drawn as a row.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Depth-first walk over the hierarchy using an explicit stack of (node, children iterator) pairs
    Deque<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>> stack = (Deque<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>) DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(new LinkedList());
    // The walk starts with only the root on the stack; its children are pushed one at a time after
    // each node is drawn.
    DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(stack).pushElement(MultiTuple.<IssueHierarchyNode, Iterator<IssueHierarchyNode>>from(((IssueHierarchyNode) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy")), ((IssueHierarchyNode) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy")).getChildren().iterator()));
    while (DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(stack).isNotEmpty()) {
      // The popped entry is the node drawn in this pass; its parent chain stays on the stack,
      // which is what level is computed from.
      Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>> current = DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(stack).popElement();
      ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).node = current._0();
      ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue = ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).node.getIssue();
      // A node with no issue ends the whole walk, not just that branch, so no later node is drawn
      // in this render.
      if (EntityOperations.equals(((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue, null)) {
        break;
      }

      ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).level = DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(stack).count();
      ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).ponaehal = ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).node.ponaehal();

      Map<String, Object> childTemplateParameters_issue_0 = new StringHashMap();
      childTemplateParameters_issue_0.put("issue", ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
      childTemplateParameters_issue_0.put("issueLevel", ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).level);
      childTemplateParameters_issue_0.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
      childTemplateParameters_issue_0.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
      childTemplateParameters_issue_0.put("issueRefreshed", ((_FunctionTypes._void_P1_E0<? super Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueRefreshed")));
      childTemplateParameters_issue_0.put("refreshHierarchy", ((_FunctionTypes._void_P2_E0<? super Entity, ? super Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshHierarchy")));
      // A child is marked only when this component's "mark" is true and the ponaehal flag is
      // false.
      childTemplateParameters_issue_0.put("mark", (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mark")) && !(ponaehal)));
      // Every row in the hierarchy view is draggable, whatever the caller passed.
      childTemplateParameters_issue_0.put("draggable", true);
      childTemplateParameters_issue_0.put("ponaehal", ponaehal);
      childTemplateParameters_issue_0.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
      childTemplateParameters_issue_0.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));

      TemplateComponent currentTemplateComponent_issue_0 = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent_issue_0;

      if (currentTemplateComponent_issue_0 != null) {
        // The child's name is built from the issue, which keys the lookup below; the same issue in
        // a later render finds the component made for it before.
        String childTemplateName_issue_0 = ParameterUtil.getParameterString("i", new Object[]{((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue});

        // If a component with this name already exists from an earlier render it is kept and given
        // the fresh parameters; otherwise a new IssueItem component is made.
        childTemplateComponent_issue_0 = builderContext.getOldChildTemplateComponent(childTemplateName_issue_0);
        if (childTemplateComponent_issue_0 == null) {
          childTemplateComponent_issue_0 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent_issue_0, childTemplateName_issue_0, childTemplateParameters_issue_0);
        } else {
          childTemplateComponent_issue_0.setTemplateParameters(childTemplateParameters_issue_0);
        }

      } else {
        // With no current component there is no parent to attach to, so a detached child is built
        // from the parameters alone.
        childTemplateComponent_issue_0 = new IssueItem_HtmlTemplateComponent(null, null, null, childTemplateParameters_issue_0);
      }
      childTemplateComponent_issue_0.setRefName("i");
      childTemplateComponent_issue_0.setCallParam(((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
      TemplateComponent currentTemplateComponent_issue_1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent_issue_1 != null) {
        // The child is registered on the current component under its name before it is built.
        currentTemplateComponent_issue_1.addChildTemplateComponent(childTemplateComponent_issue_0.getTemplateName(), childTemplateComponent_issue_0);
      }
      TemplateComponent.buildTemplateComponent(childTemplateComponent_issue_0, builderContext);

      // Climb back up: while the node just drawn, or an ancestor popped after it, has no children
      // left, pop the next ancestor. This stops at the first entry that still has an unvisited
      // child, or when the stack runs out.
      while (DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(stack).isNotEmpty() && !(current._1().hasNext())) {
        current = DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(stack).popElement();
      }
      // If the loop stopped on an entry that still has children, push it back so its depth still
      // counts, then push its next child with a fresh iterator; that child is popped at the top of
      // the next pass. If nothing has children left, nothing is pushed and the outer loop ends.
      if (current._1().hasNext()) {
        DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(stack).pushElement(current);
        IssueHierarchyNode next = current._1().next();
        DequeSequence.<Tuples._2<IssueHierarchyNode, Iterator<IssueHierarchyNode>>>fromDeque(stack).pushElement(MultiTuple.<IssueHierarchyNode, Iterator<IssueHierarchyNode>>from(next, next.getChildren().iterator()));
      }
    }
  }

  /**
   * Builds one IssueItem child from the issue and level fields as they stand, without walking the
   * hierarchy; the parameters match the ones renderTemplate uses for each row.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters_issue_0 = new StringHashMap();
    childTemplateParameters_issue_0.put("issue", ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue);
    childTemplateParameters_issue_0.put("issueLevel", ((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).level);
    childTemplateParameters_issue_0.put("searchRequest", ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest")));
    childTemplateParameters_issue_0.put("filterData", ((FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData")));
    childTemplateParameters_issue_0.put("issueRefreshed", ((_FunctionTypes._void_P1_E0<? super Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueRefreshed")));
    childTemplateParameters_issue_0.put("refreshHierarchy", ((_FunctionTypes._void_P2_E0<? super Entity, ? super Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("refreshHierarchy")));
    childTemplateParameters_issue_0.put("mark", (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("mark")) && !(ponaehal)));
    childTemplateParameters_issue_0.put("draggable", true);
    childTemplateParameters_issue_0.put("ponaehal", ponaehal);
    childTemplateParameters_issue_0.put("attachActions", ((AttachActions_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachActions")));
    childTemplateParameters_issue_0.put("allowRegularUiUpdate", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("allowRegularUiUpdate"));

    TemplateComponent currentTemplateComponent_issue_0 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent_issue_0;

    if (currentTemplateComponent_issue_0 != null) {
      String childTemplateName_issue_0 = ParameterUtil.getParameterString("i", new Object[]{((IssueItemHierarchy_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).issue});
      childTemplateComponent_issue_0 = builderContext.getOldChildTemplateComponent(childTemplateName_issue_0);
      if (childTemplateComponent_issue_0 != null) {
        childTemplateComponent_issue_0.setTemplateParameters(childTemplateParameters_issue_0);
      } else {
        childTemplateComponent_issue_0 = new IssueItem_HtmlTemplateComponent(currentTemplateComponent_issue_0, childTemplateName_issue_0, childTemplateParameters_issue_0);
      }
      // Unlike in renderTemplate, the child is attached only in the branch where a current
      // component exists, so the detached child built below is never registered.
      currentTemplateComponent_issue_0.addChildTemplateComponent(childTemplateComponent_issue_0.getTemplateName(), childTemplateComponent_issue_0);
    } else {
      childTemplateComponent_issue_0 = new IssueItem_HtmlTemplateComponent(childTemplateParameters_issue_0);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent_issue_0, builderContext);
  }
}
