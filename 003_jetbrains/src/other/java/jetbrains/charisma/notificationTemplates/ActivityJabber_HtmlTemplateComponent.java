/*
 * Renders the HTML body of an issue-activity notification from the template parameters "activity",
 * "user" and "reason". renderTemplate writes a heading with the activity type's description, the
 * activity state's name and the issue URL built for the given user. It follows this with
 * paragraphs for the issue title, a summary line of priority, type and assignee, and the reason
 * text. Every value goes through HtmlStringUtil.html before being appended. getTemplateComponent
 * is how callers obtain an instance, and it reuses an earlier child when nested inside another
 * template.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class ActivityJabber_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in which of controller, parent, name and parameters they pass to
   * TemplateComponent. Those taking no name use "ActivityJabber".
   */
  public ActivityJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ActivityJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ActivityJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ActivityJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ActivityJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ActivityJabber", templateParameters);
  }

  public ActivityJabber_HtmlTemplateComponent() {
    super(null, null, "ActivityJabber");
  }

 
  @Override
  public void createExecutor() {
    // Sets the executor field used by the TemplateComponent base to an InheritTransactionExecutor.
    executor = new InheritTransactionExecutor();
  }

 

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<h1>");
    // Values are read from the current template component's parameters, not from rootMap. The
    // activity type's description has no default.
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "type"), "description", String.class, null)));
    builderContext.append(" (");
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "state"), "name", String.class, null)));
    builderContext.append(") ");
    // The issue URL comes from the Issue persistent class and is computed for the "user"
    // parameter.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"))));
    builderContext.append("</h1>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "Issue")).getTitle(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The priority line is written only when the Issue class reports the issue as critical.
    // Otherwise the paragraph starts with the issue type.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "Issue")).isCritical(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"))) {
      builderContext.appendIndent();
      // An issue without a priority name falls back to "<no priority>", which also passes through
      // html().
      builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "priority"), "name", String.class, "<no priority>")));
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // This line holds a single space between the priority and the issue type.
      builderContext.append(" ");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "type"), "name", String.class, null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append(" assigned to ");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The assignee is shown through the User persistent class as a visible name with login.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "assignee"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("activity"), "issue"), "assignee"))));
    builderContext.appendNewLine();
    // Indent is lowered before "</p>" so the closing tag lines up with the opening one.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Reason:");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The reason is a plain String parameter, passed through html() like the entity values.
    builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason")));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Ends the output with an indented empty line.
    builderContext.append("");
    builderContext.appendNewLine();
  }

  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // Inside another template, a child of this name left from an earlier render is reused. A new
      // child is made only when none exists.
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new ActivityJabber_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    }
    else {
      // With no enclosing template, a fresh root component is made. templateName is ignored here,
      // so the name is "ActivityJabber".
      templateComponent = new ActivityJabber_HtmlTemplateComponent();
    }
    // Both paths replace the component's parameters with the ones passed in.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
