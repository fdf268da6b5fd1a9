/*
 * Composes the HTML notification for a new issue from three child templates: the issue details
 * ("Issue"), a reason footer and a general footer. doBuildComponentTree creates or reuses the
 * three children, registers them under their template names and builds their subtrees.
 * renderTemplate writes a title paragraph, then resolves the same three children again, gives each
 * a ref name and builds them in order, with a horizontal rule between the issue block and the
 * reason footer. Both passes look up a reusable child by name through
 * getOldChildTemplateComponent, so the names "Issue", "reason_footer" and "footer" have to match
 * across the two methods.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.util.StringHashMap;
import jetbrains.exodus.entitystore.Entity;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class NewIssue_HtmlTemplateComponent extends TemplateComponent {
  
  public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public NewIssue_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public NewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public NewIssue_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * The map-only and no-argument constructors fix the template name to "NewIssue" and leave both
   * parent and action controller null.
   */
  public NewIssue_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewIssue", templateParameters);
  }
  
  public NewIssue_HtmlTemplateComponent() {
    super(null, null, "NewIssue");
  }
  
  /**
   * Sets the executor field to a fresh InheritTransactionExecutor on every call, replacing any
   * executor set before.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  
  /**
   * Every child follows the same steps: build its parameter map, reuse the old child of that name
   * or create a new one, add it to the current component, then recurse through buildComponentTree.
   * With no current component the child is created standalone and registered nowhere.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    Map<String, Object> issueParameters = new StringHashMap<Object>();
    issueParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    // The issue template receives the recipient under the key "subject", not "user".
    issueParameters.put("subject", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent issueParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent issueComponent;
    if (issueParent != null) {
      String issueTemplateName = "Issue";
      issueComponent = builderContext.getOldChildTemplateComponent(issueTemplateName);
      if (issueComponent == null) {
        issueComponent = new Issue_HtmlTemplateComponent(issueParent, issueTemplateName, issueParameters);
      } else {
        issueComponent.setTemplateParameters(issueParameters);
      }
      // The child is registered under getTemplateName(), which is "Issue" for a child created
      // here, the same key the lookup above uses.
      issueParent.addChildTemplateComponent(issueComponent.getTemplateName(), issueComponent);
    } else {
      issueComponent = new Issue_HtmlTemplateComponent(issueParameters);
    }
    // Recursing at this point lets the issue child build its own subtree before the next sibling
    // is handled.
    TemplateComponent.buildComponentTree(issueComponent, builderContext);
    Map<String, Object> reasonFooterParameters = new StringHashMap<Object>();
    // The reason footer receives only the "reason" string, copied from this component's
    // parameters.
    reasonFooterParameters.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    TemplateComponent reasonFooterParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent reasonFooterComponent;
    if (reasonFooterParent != null) {
      String reasonFooterTemplateName = "reason_footer";
      reasonFooterComponent = builderContext.getOldChildTemplateComponent(reasonFooterTemplateName);
      if (reasonFooterComponent == null) {
        reasonFooterComponent = new reason_footer_HtmlTemplateComponent(reasonFooterParent, reasonFooterTemplateName, reasonFooterParameters);
      } else {
        reasonFooterComponent.setTemplateParameters(reasonFooterParameters);
      }
      reasonFooterParent.addChildTemplateComponent(reasonFooterComponent.getTemplateName(), reasonFooterComponent);
    } else {
      reasonFooterComponent = new reason_footer_HtmlTemplateComponent(reasonFooterParameters);
    }
    TemplateComponent.buildComponentTree(reasonFooterComponent, builderContext);
    // The footer gets an empty parameter map, so it depends on no value from this notification.
    Map<String, Object> footerParameters = new StringHashMap<Object>();
    TemplateComponent footerParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent footerComponent;
    if (footerParent != null) {
      String footerTemplateName = "footer";
      footerComponent = builderContext.getOldChildTemplateComponent(footerTemplateName);
      if (footerComponent == null) {
        footerComponent = new footer_HtmlTemplateComponent(footerParent, footerTemplateName, footerParameters);
      } else {
        footerComponent.setTemplateParameters(footerParameters);
      }
      footerParent.addChildTemplateComponent(footerComponent.getTemplateName(), footerComponent);
    } else {
      footerComponent = new footer_HtmlTemplateComponent(footerParameters);
    }
    TemplateComponent.buildComponentTree(footerComponent, builderContext);
  }
  
  /**
   * Left empty because all values reach the children through parameter maps or are read directly
   * in renderTemplate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  
  /**
   * The output order is title, issue block, rule, reason footer, footer. Each child is resolved as
   * in doBuildComponentTree, but it also gets a ref name, and it is added to the owner only when a
   * current component exists.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p style=\"");
    builderContext.append(Const.TITLE_P_STYLE);
    builderContext.append("\">New issue <em>by </em>");
    // The title reads "New issue by " followed by the escaped possessive name that
    // NotificationNameUtil computes from the "from" entity and the "user" entity. The <em> element
    // wraps only the word "by ".
    builderContext.append(HtmlStringUtil.html(NotificationNameUtil.getPossessiveName((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    Map<String, Object> issueParameters = new StringHashMap<Object>();
    issueParameters.put("issue", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"));
    issueParameters.put("subject", (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"));
    TemplateComponent issueParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent issueComponent;
    if (issueParent != null) {
      String issueTemplateName = "Issue";
      issueComponent = builderContext.getOldChildTemplateComponent(issueTemplateName);
      if (issueComponent == null) {
        issueComponent = new Issue_HtmlTemplateComponent(issueParent, issueTemplateName, issueParameters);
      } else {
        issueComponent.setTemplateParameters(issueParameters);
      }
    } else {
      // With no current component the child comes from the no-argument constructor, which names it
      // "Issue", and its parameters are set separately.
      issueComponent = new Issue_HtmlTemplateComponent();
      issueComponent.setTemplateParameters(issueParameters);
    }
    // The ref name is set on reused and new children alike, and it equals the template name used
    // for the lookup.
    issueComponent.setRefName("Issue");
    TemplateComponent issueOwner = builderContext.getCurrentTemplateComponent();
    if (issueOwner != null) {
      issueOwner.addChildTemplateComponent(issueComponent.getTemplateName(), issueComponent);
    }
    // The child is registered with its owner before it is built, so it is attached when the build
    // runs.
    TemplateComponent.buildTemplateComponent(issueComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("<hr style=\"height: 1px;border: 0;color: #D7DCDE;background-color: #D7DCDE\"/>");
    builderContext.appendNewLine();
    Map<String, Object> reasonFooterParameters = new StringHashMap<Object>();
    reasonFooterParameters.put("reason", (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    TemplateComponent reasonFooterParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent reasonFooterComponent;
    if (reasonFooterParent != null) {
      String reasonFooterTemplateName = "reason_footer";
      reasonFooterComponent = builderContext.getOldChildTemplateComponent(reasonFooterTemplateName);
      if (reasonFooterComponent == null) {
        reasonFooterComponent = new reason_footer_HtmlTemplateComponent(reasonFooterParent, reasonFooterTemplateName, reasonFooterParameters);
      } else {
        reasonFooterComponent.setTemplateParameters(reasonFooterParameters);
      }
    } else {
      // The no-argument constructor names this component "reason_footer", so a standalone footer
      // still carries the template name used elsewhere.
      reasonFooterComponent = new reason_footer_HtmlTemplateComponent();
      reasonFooterComponent.setTemplateParameters(reasonFooterParameters);
    }
    reasonFooterComponent.setRefName("reason_footer");
    TemplateComponent reasonFooterOwner = builderContext.getCurrentTemplateComponent();
    if (reasonFooterOwner != null) {
      reasonFooterOwner.addChildTemplateComponent(reasonFooterComponent.getTemplateName(), reasonFooterComponent);
    }
    TemplateComponent.buildTemplateComponent(reasonFooterComponent, builderContext);
    Map<String, Object> footerParameters = new StringHashMap<Object>();
    TemplateComponent footerParent = builderContext.getCurrentTemplateComponent();
    TemplateComponent footerComponent;
    if (footerParent != null) {
      String footerTemplateName = "footer";
      footerComponent = builderContext.getOldChildTemplateComponent(footerTemplateName);
      if (footerComponent == null) {
        footerComponent = new footer_HtmlTemplateComponent(footerParent, footerTemplateName, footerParameters);
      } else {
        footerComponent.setTemplateParameters(footerParameters);
      }
    } else {
      footerComponent = new footer_HtmlTemplateComponent();
      footerComponent.setTemplateParameters(footerParameters);
    }
    // Tags the footer like its two siblings before registering and building it last.
    footerComponent.setRefName("footer");
    TemplateComponent footerOwner = builderContext.getCurrentTemplateComponent();
    if (footerOwner != null) {
      footerOwner.addChildTemplateComponent(footerComponent.getTemplateName(), footerComponent);
    }
    TemplateComponent.buildTemplateComponent(footerComponent, builderContext);
  }
  
  /**
   * Reuses the current component's old child named templateName if there is one, otherwise creates
   * a new child under it. With no current component it creates a root "NewIssue" component.
   * Parameters are set last in every case, so a reused component also receives the new values.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new NewIssue_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new NewIssue_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
  
}
