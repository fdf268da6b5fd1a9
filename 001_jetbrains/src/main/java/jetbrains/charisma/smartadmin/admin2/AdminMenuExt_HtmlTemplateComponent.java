/*
 * Renders the entries of the "adminMenu" bean. Each item that is visible and whose onTop flag
 * equals this component's "onTop" parameter becomes an AdminMenuItem child. For each item it
 * builds the child's parameters: id, name, a title equal to the name, active and href. It then
 * reuses the previous child registered under "AdminMenuItem" when the builder context has one, and
 * otherwise creates a new child. renderTemplate writes each child's markup, and
 * doBuildComponentTree builds the same children without writing. Both repeat the same filter and
 * parameter building, so a change to one belongs in the other too.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.charisma.plugins.CharismaMenu;
import jetbrains.charisma.plugins.CharismaMenuItem;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.textBuilder.TBuilderContext;

public class AdminMenuExt_HtmlTemplateComponent extends TemplateComponent {
  public AdminMenuExt_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public AdminMenuExt_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public AdminMenuExt_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public AdminMenuExt_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public AdminMenuExt_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdminMenuExt", templateParameters);
  }
  public AdminMenuExt_HtmlTemplateComponent() {
    super(null, null, "AdminMenuExt");
  }
  /**
   * Defaults "onTop" to false so the primitive cast in the filter never unboxes null. With that
   * default, only items whose getOnTop() is false pass.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("onTop") == null) getTemplateParameters().put("onTop", false);
  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The menu bean is looked up on every render. Example: with onTop true, a visible item with
    // getOnTop() true is rendered, while a hidden item or one with getOnTop() false is skipped.
    for (final CharismaMenuItem adminMenuItem : Sequence.fromIterable(((CharismaMenu) ServiceLocator.getBean("adminMenu")).getItems()).where(new IWhereFilter<CharismaMenuItem>() {
      public boolean accept(CharismaMenuItem it) {
        return it.isVisible() && it.getOnTop() == (boolean)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("onTop");
      }
    })) {
      builderContext.appendIndent();
      // Each item gets a fresh parameter map, so values from one item never carry over to the
      // next.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("id", adminMenuItem.getId());
      childTemplateParameters.put("name", adminMenuItem.getName());
      childTemplateParameters.put("title", adminMenuItem.getName());
      // the item is active when the current page's root template belongs to it
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent().getClass().getSimpleName().equals(adminMenuItem.getTemplateName() + "_RootHtmlTemplateComponent"));
      childTemplateParameters.put("href", adminMenuItem.getUrl());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      // With a current component, an old child named "AdminMenuItem" is reused and given the new
      // parameters, or else a new child is created with this component as parent. Without one, a
      // detached child with no controller, parent or name is built.
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        } else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      } else {
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      // Every item's child gets the same ref name, "AdminMenuItem".
      childTemplateComponent.setRefName("AdminMenuItem");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // The child is registered under its template name only when the context has a current
        // component.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      // Writes the child's link markup into the builder context, and each item ends with its own
      // newline.
      TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      builderContext.appendNewLine();
    }
  }
  /**
   * Builds the same AdminMenuItem children as renderTemplate, with the same filter and parameters,
   * but writes no markup.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    for (final CharismaMenuItem adminMenuItem : Sequence.fromIterable(((CharismaMenu) ServiceLocator.getBean("adminMenu")).getItems()).where(new IWhereFilter<CharismaMenuItem>() {
      public boolean accept(CharismaMenuItem it) {
        return it.isVisible() && it.getOnTop() == (boolean)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("onTop");
      }
    })) {
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("id", adminMenuItem.getId());
      childTemplateParameters.put("name", adminMenuItem.getName());
      childTemplateParameters.put("title", adminMenuItem.getName());
      // Example: for an item whose template name is "Users", active is true only when the
      // non-layout root component's class simple name is exactly
      // "Users_RootHtmlTemplateComponent".
      childTemplateParameters.put("active", builderContext.getNonLayoutRootTemplateComponent().getClass().getSimpleName().equals(adminMenuItem.getTemplateName() + "_RootHtmlTemplateComponent"));
      childTemplateParameters.put("href", adminMenuItem.getUrl());
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      TemplateComponent childTemplateComponent;
      if (currentTemplateComponent != null) {
        String childTemplateName = "AdminMenuItem";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        } else {
          childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Registration here happens only inside the branch that has a current component. A child
        // built without one stays unattached.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      } else {
        // The map-only constructor gives the detached child the template name "AdminMenuItem".
        childTemplateComponent = new AdminMenuItem_HtmlTemplateComponent(childTemplateParameters);
      }
      // Recurses into the child, so its ActiveItem child joins the tree as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }
}
