/*
 * Renders one admin menu link: an anchor with title, class and href taken from the template
 * parameters. Inside the anchor it renders an ActiveItem child that gets the same "active" flag,
 * followed by text from the "menuDecorators" bean for the item's id and name. doBuildComponentTree
 * creates or reuses that same ActiveItem child and attaches it without writing markup. onEnter
 * defaults "active" to false before these read it.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.charisma.plugins.CharismaMenuDecorators;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AdminMenuItem_HtmlTemplateComponent extends TemplateComponent {
  public AdminMenuItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public AdminMenuItem_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public AdminMenuItem_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public AdminMenuItem_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public AdminMenuItem_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AdminMenuItem", templateParameters);
  }
  public AdminMenuItem_HtmlTemplateComponent() {
    super(null, null, "AdminMenuItem");
  }
  /**
   * The primitive boolean cast in renderTemplate would throw NullPointerException on a missing
   * flag, so false is filled in here.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("active") == null) getTemplateParameters().put("active", false);
  }
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" title=\"");
    // Falls back to "name" when "title" is null or empty, then escapes the result. Examples: title
    // "" with name "Users" gives title="Users", and title "Manage" gives title="Manage".
    builderContext.append(HtmlStringUtil.html((isEmpty((String)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("title")) ? (String)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("name") : (String)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("title"))));
    builderContext.append("\"");
    // The class value always begins with "admin-menu-item " including the trailing space. With
    // active true it reads "admin-menu-item admin-active", and otherwise the trailing space stays.
    builderContext.append(" class=\"admin-menu-item ");
    if ((boolean)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("active")) {
      builderContext.append("admin-active");
    }
    builderContext.append("\"");
    builderContext.append(" href=\"");
    builderContext.append(HtmlStringUtil.html((String)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("href")));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    Map<String, Object> childTemplateParameters = new StringHashMap();
    // The flag is passed on as a boxed Boolean, so the child receives the value this component
    // holds after its own onEnter default.
    childTemplateParameters.put("active", (Boolean)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("active"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    // Reuses the old "ActiveItem" child with the new parameters when one exists. Otherwise it
    // creates a new child under this component, or a detached one when the context has no current
    // component.
    if (currentTemplateComponent != null) {
      String childTemplateName = "ActiveItem";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new ActiveItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      childTemplateComponent = new ActiveItem_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    childTemplateComponent.setRefName("ActiveItem");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // Writes the child's marker span, which appears only for the active item, before the decorated
    // label.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    // Asks the decorator bean for text based on the item's id and name and appends the returned
    // string without the HTML escaping used for the attributes. That string forms the anchor's
    // visible content.
    builderContext.append(((CharismaMenuDecorators) ServiceLocator.getBean("menuDecorators")).decorate((String)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("id"), (String)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("name")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</a>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the ActiveItem child with the same "active" parameter as renderTemplate, but writes no
   * markup.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("active", (Boolean)((TemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("active"));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "ActiveItem";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new ActiveItem_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      // The map-only constructor names the detached child "ActiveItem" and gives it no parent.
      childTemplateComponent = new ActiveItem_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  /**
   * Returns true only for null or zero length. A whitespace-only title such as " " is not empty,
   * so it is used instead of the name.
   */
  public static boolean isEmpty(final String value) {
    return value == null || value.length() == 0;
  }
}
