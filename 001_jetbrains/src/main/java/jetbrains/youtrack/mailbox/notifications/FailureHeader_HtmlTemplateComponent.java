/*
 * Produces the HTML header of a notice about a failure while processing mailbox email: it embeds a
 * "Hello" child component, then writes a fixed paragraph announcing the problem. The current
 * component's "userFullName" parameter is passed to the child as "fullName". renderTemplate emits
 * text, while doBuildComponentTree only assembles the child tree. Both reuse a child already built
 * under the name "Hello" when the context supplies one, replacing its parameters instead of
 * creating a new component.
 */
package jetbrains.youtrack.mailbox.notifications;

import java.util.Map;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class FailureHeader_HtmlTemplateComponent extends TemplateComponent {
  
  /**
   * Constructors given a parent but no controller pass null for the controller, and constructors
   * given a controller but no parent pass null for the parent.
   */
  public FailureHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters)  {
    super(null, parentTemplateComponent, templateName, templateParameters );
  }
  
  public FailureHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName)  {
    super(null, parentTemplateComponent, templateName);
  }
  
  public FailureHeader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters)  {
    super(templateActionController, null, templateName, templateParameters );
  }
  
  public FailureHeader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters)  {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters );
  }
  
  /**
   * When no name is supplied, the template name defaults to "FailureHeader".
   */
  public FailureHeader_HtmlTemplateComponent(Map<String,Object> templateParameters)  {
    super(null, null, "FailureHeader", templateParameters);
  }
  
  public FailureHeader_HtmlTemplateComponent()  {
    super(null, null, "FailureHeader");
  }
  
  /**
   * The child's output is built before the paragraph, so the Hello content always comes before the
   * problem text.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    // The cast throws ClassCastException if "userFullName" holds a non-String; a missing key
    // stores null under "fullName".
    childTemplateParameters.put("fullName", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("userFullName")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Hello";
      // A child left from an earlier build is kept and only its parameters are replaced with the
      // fresh map.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new Hello_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    }
    else {
      // With no current component there is no parent to attach to, so the child is created
      // standalone and given its parameters afterwards.
      childTemplateComponent = new Hello_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    childTemplateComponent.setRefName("Hello");
    TemplateComponent currentTemplateComponent_2 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent_2 != null) {
      // Attaches the child to the component being rendered, keyed by the child's template name.
      currentTemplateComponent_2.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<p");
    builderContext.append(">A following problem occured while processing email from mailbox:</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
  }
  
  /**
   * Applies the same reuse rule as renderTemplate but emits no text and sets no reference name;
   * the child is attached only when a current component exists.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("fullName", ((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("userFullName")));
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "Hello";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
      else {
        childTemplateComponent = new Hello_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    else {
      childTemplateComponent = new Hello_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }
  
}
