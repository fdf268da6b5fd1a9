/*
 * Prints an issue hierarchy by recursion. Each component takes an IssueHierarchyNode as
 * "hierarchy" and hands that node's issue to a PrintIssuesContent child named "ic". It then
 * creates one child of its own class per child node, with issueLevel one higher. searchRequest,
 * filterData and compactMode are copied unchanged to every level. renderTemplate writes the
 * output, while doBuildComponentTree repeats the same steps to build only the component tree;
 * onEnter fills in defaults for a missing level and compact flag.
 */
package jetbrains.charisma.smartui.print;

import java.util.Map;

import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Prints one node of an issue hierarchy: the issue at its level, then each child node one level deeper.
 */
public class PrintIssuesContentTreeView_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Constructors pass straight to TemplateComponent; the two that take no name use
   * "PrintIssuesContentTreeView" with no parent and no controller.
   */
  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PrintIssuesContentTreeView", templateParameters);
  }

  public PrintIssuesContentTreeView_HtmlTemplateComponent() {
    super(null, null, "PrintIssuesContentTreeView");
  }

  /**
   * Defaults apply only to missing keys, so a caller's values are kept. The Integer unboxing in
   * issueLevel + 1 below needs a non-null level.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("issueLevel") == null) {
      getTemplateParameters().put("issueLevel", 0);
    }
    if (getTemplateParameters().get("compactMode") == null) {
      getTemplateParameters().put("compactMode", false);
    }
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      // A fresh map each time, so a child never shares its parent's parameter map.
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      // The content child gets the node's issue rather than the node, and the same level as this
      // component.
      childTemplateParameters.put("issue", ((IssueHierarchyNode) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy")).getIssue());
      childTemplateParameters.put("issueLevel", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("compactMode", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, the child is looked up by name and reused across builds; without
      // one, a detached child is made with no parent and no name.
      if (currentTemplateComponent != null) {
        // The fixed name "ic" is enough because each component has exactly one content child.
        childTemplateComponent = builderContext.getOldChildTemplateComponent("ic");
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, "ic", childTemplateParameters);
        } else {
          // A reused child takes the new parameters, so it shows the current node after a rebuild.
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        // Registering under the template name is what lets the next build find it through
        // getOldChildTemplateComponent.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ic");
      // Rendering happens here, so an issue's content always comes before all of its descendants
      // in the output.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    }
    // Children are visited in the order getChildren returns them; a node with no children ends the
    // recursion.
    for (IssueHierarchyNode node : ((IssueHierarchyNode) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy")).getChildren()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("hierarchy", node);
        // Depth grows by one per level: the root is 0, its children 1, its grandchildren 2.
        childTemplateParameters.put("issueLevel", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")) + 1);
        childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters.put("compactMode", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          // Child names are built from "t" and the child's issue, so each child issue keeps its
          // own component from one build to the next.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(ParameterUtil.getParameterString("t", new Object[]{node.getIssue()}));
          if (childTemplateComponent == null) {
            // A new child is a component of this same class, so its own renderTemplate repeats
            // these steps for the next level.
            childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(currentTemplateComponent, ParameterUtil.getParameterString("t", new Object[]{node.getIssue()}), childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // The detached case mirrors the one for the content child, with no parent or name.
          childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        // refName matches the name used for lookup and registration above.
        childTemplateComponent.setRefName(ParameterUtil.getParameterString("t", new Object[]{node.getIssue()}));
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
    }
  }

  /**
   * Builds the same children with the same names and parameters as renderTemplate, but writes no
   * output. A change to one method must be made in the other as well, or reused components would
   * not line up with what is rendered.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", ((IssueHierarchyNode) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy")).getIssue());
      childTemplateParameters.put("issueLevel", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")));
      childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
      childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
      childTemplateParameters.put("compactMode", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        childTemplateComponent = builderContext.getOldChildTemplateComponent("ic");
        if (childTemplateComponent == null) {
          childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(currentTemplateComponent, "ic", childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        childTemplateComponent = new PrintIssuesContent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ic");
      // Calling buildComponentTree instead of buildTemplateComponent is the only difference from
      // the rendering path.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
    // Each child of its own class recurses through its own doBuildComponentTree, so the whole
    // hierarchy is covered.
    for (IssueHierarchyNode node : ((IssueHierarchyNode) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("hierarchy")).getChildren()) {
      {
        Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
        childTemplateParameters.put("hierarchy", node);
        childTemplateParameters.put("issueLevel", ((Integer) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueLevel")) + 1);
        childTemplateParameters.put("searchRequest", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("searchRequest"));
        childTemplateParameters.put("filterData", (FilterData) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("filterData"));
        childTemplateParameters.put("compactMode", (Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("compactMode"));
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          childTemplateComponent = builderContext.getOldChildTemplateComponent(ParameterUtil.getParameterString("t", new Object[]{node.getIssue()}));
          if (childTemplateComponent == null) {
            childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(currentTemplateComponent, ParameterUtil.getParameterString("t", new Object[]{node.getIssue()}), childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new PrintIssuesContentTreeView_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName(ParameterUtil.getParameterString("t", new Object[]{node.getIssue()}));
        // Builds only the tree for the child, without output, in step with the rendering call in
        // renderTemplate.
        TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
      }
    }
  }
}
