/*
 * Shows an issue's comments title as a child component, and only when the comments field is
 * visible under the "propertyVisibility" parameter. onEnter fills in false for the
 * "commentsExpanded" and "readOnlyMode" flags when they are missing. renderTemplate and
 * doBuildComponentTree both build the same parameter map for an IssueCommentsTitle child
 * registered as "ct". If the builder context still holds a child of that name, they reuse it with
 * the new map. renderTemplate then renders the child, while doBuildComponentTree only builds the
 * component tree. The two methods repeat the same visibility test and map, so a change to one
 * belongs in the other.
 */
package jetbrains.charisma.smartui.issueDetailLevel;

import java.util.Map;

import jetbrains.charisma.smartui.comments.IssueCommentsTitle_HtmlTemplateComponent;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.textBuilder.TBuilderContext;

public class IssueCommentsToggler_HtmlTemplateComponent extends TemplateComponent {


  public IssueCommentsToggler_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueCommentsToggler_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueCommentsToggler_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueCommentsToggler_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent and no controller, the template name is the fixed "IssueCommentsToggler".
   */
  public IssueCommentsToggler_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueCommentsToggler", templateParameters);
  }

  public IssueCommentsToggler_HtmlTemplateComponent() {
    super(null, null, "IssueCommentsToggler");
  }

  /**
   * Only missing entries are filled, so a flag the caller passed, including true, is kept. Without
   * this step the child would receive null for either flag instead of false.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("commentsExpanded") == null) {
      getTemplateParameters().put("commentsExpanded", false);
    }
    if (getTemplateParameters().get("readOnlyMode") == null) {
      getTemplateParameters().put("readOnlyMode", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // When comments are hidden, no child is created, registered or rendered, so the toggler writes
    // nothing at all.
    if (PredefinedField.COMMENTS.isVisible(((PropertyVisibilityDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      // listView is always true here, whatever the caller's parameters hold.
      childTemplateParameters.put("listView", true);
      // These values are copied from this component's own parameters on every call, so the child
      // follows the current state of the toggler.
      childTemplateParameters.put("commentsExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      childTemplateParameters.put("readOnlyMode", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode"));
      TemplateComponent childTemplateComponent;
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        // A child kept from an earlier build under "ct" is reused and only gets the fresh
        // parameter map. This keeps the same instance across renders rather than replacing it.
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent == null) {
          childTemplateComponent = new IssueCommentsTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        else {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
      }
      else {
        // With no current component, the child is created detached, with null controller, parent
        // and name, and so it is never registered below.
        childTemplateComponent = new IssueCommentsTitle_HtmlTemplateComponent(null, null, null, childTemplateParameters);
      }
      childTemplateComponent.setRefName("ct");
      TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent1 != null) {
        // Registration happens only when a current component exists, and it uses the child's own
        // template name as the key.
        currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      buildTemplateComponent(childTemplateComponent, builderContext);
    }
  }

  /**
   * Builds the component tree without writing markup. The visibility test and parameters match
   * renderTemplate, so the built tree matches what is rendered.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    TemplateComponent childTemplateComponent;
    if (PredefinedField.COMMENTS.isVisible(((PropertyVisibilityDTO)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("propertyVisibility")))) {
      Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
      childTemplateParameters.put("issue", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
      childTemplateParameters.put("listView", true);
      childTemplateParameters.put("commentsExpanded", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("commentsExpanded"));
      childTemplateParameters.put("issueChange", (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issueChange"));
      childTemplateParameters.put("readOnlyMode", (Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("readOnlyMode"));
      TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
      if (currentTemplateComponent != null) {
        String childTemplateName = "ct";
        childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
        if (childTemplateComponent != null) {
          childTemplateComponent.setTemplateParameters(childTemplateParameters);
        }
        else {
          childTemplateComponent = new IssueCommentsTitle_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
        }
        // Unlike renderTemplate, this path sets no ref name, and it registers the child through
        // the same component it checked for null.
        currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
      }
      else {
        // The detached case here uses the constructor that takes only a parameter map.
        childTemplateComponent = new IssueCommentsTitle_HtmlTemplateComponent(childTemplateParameters);
      }
      buildComponentTree(childTemplateComponent, builderContext);
    }
  }

}
