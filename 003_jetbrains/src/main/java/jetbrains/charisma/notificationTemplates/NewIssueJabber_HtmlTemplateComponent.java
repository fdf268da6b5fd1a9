/*
 * Renders a short HTML notification for a newly created issue as a series of paragraphs. A heading
 * says show-stopper or new issue depending on the issue's priority; it is followed by the issue id
 * and summary, the name of the user who updated the issue, the assignee, the "reason" text and the
 * issue URL for the "user" entity. All data is read at render time from the "issue", "reason" and
 * "user" template parameters, through the DNQ association helpers and the IssueImpl and UserImpl
 * behaviour classes. getTemplateComponent supplies the component and reuses a same-named child
 * when the builder context has one.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistence.fields.IssuePriorityImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

public class NewIssueJabber_HtmlTemplateComponent extends TemplateComponent {
  
  public NewIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  
  public NewIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  
  public NewIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  
  public NewIssueJabber_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  
  /**
   * The map-only and no-argument constructors fix the template name to "NewIssueJabber" and leave
   * both parent and action controller null.
   */
  public NewIssueJabber_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NewIssueJabber", templateParameters);
  }
  
  public NewIssueJabber_HtmlTemplateComponent() {
    super(null, null, "NewIssueJabber");
  }
  
  /**
   * Sets the executor field to a fresh InheritTransactionExecutor on every call, replacing any
   * executor set before.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }
  
  /**
   * Left empty because every value is looked up from the template parameters inside
   * renderTemplate.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }
  
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<p>");
    // Compares the issue's "priority" link with IssuePriorityImpl.SHOW_STOPPER through
    // EntityOperations.equals rather than ==. Any other priority gives the heading "New issue".
    if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "priority"), IssuePriorityImpl.SHOW_STOPPER)) {
      builderContext.appendIndent();
      builderContext.append("New show-stopper");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("New issue");
      builderContext.appendNewLine();
    }
    // The closing tag comes after the branch, so the heading paragraph is closed whichever text
    // was written.
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The id and the summary are separated by a single space and both are HTML-escaped. The
    // summary is read as a String primitive property whose default is null.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append(" ");
    builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>by ");
    // Writes the visible name of the user reached through the issue's "updatedBy" link. The link
    // is resolved twice: once to pick the UserImpl behaviour object and once as the argument to
    // getVisibleName.
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // Uses the same lookup pattern for the "assignee" link, followed by the fixed text " is
    // assignee".
    builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "assignee"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "assignee"))));
    builderContext.append(" is assignee</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The "reason" text is appended without escaping, unlike every other value in this template.
    builderContext.append((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason"));
    builderContext.append("</p>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<p>");
    // The URL is built for the "user" parameter and the issue, then written as escaped paragraph
    // text, not as a link.
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("</p>");
    builderContext.appendNewLine();
  }
  
  /**
   * Reuses the current component's old child named templateName if there is one, otherwise creates
   * a new child under it. With no current component it creates a root "NewIssueJabber" component.
   * Parameters are set last in every case, so a reused component also receives the new values.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new NewIssueJabber_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new NewIssueJabber_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
  
}
