/*
 * Renders an HTML notification about an issue that was created or moved between projects. It reads
 * the template parameters "issue", "from", "user" and "reason" from the current component in the
 * builder context. renderTemplate writes a fixed sequence of paragraphs, and their wording depends
 * on two facts: whether the issue's priority equals the show-stopper value, and whether "from" is
 * null. The static getTemplateComponent either reuses a child already registered under the
 * requested name or constructs a new one. In both cases it then installs the given parameters
 * before returning the component.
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

public class AssignIssueJabber_HtmlTemplateComponent extends TemplateComponent {

  public AssignIssueJabber_HtmlTemplateComponent
  (TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AssignIssueJabber_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AssignIssueJabber_HtmlTemplateComponent
  (TemplateActionController templateActionController, String templateName, Map<String, Object>
    templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AssignIssueJabber_HtmlTemplateComponent
  (TemplateActionController templateActionController, TemplateComponent parentTemplateComponent,
   String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The root constructors pass null for both the controller and the parent, and fix the template
   * name to "AssignIssueJabber".
   */
  public AssignIssueJabber_HtmlTemplateComponent
    (Map<String, Object> templateParameters) {
    super(null, null, "AssignIssueJabber", templateParameters);
  }

  public AssignIssueJabber_HtmlTemplateComponent() {
    super(null, null, "AssignIssueJabber");
  }

  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {

			builderContext.appendIndent();
			builderContext.append("<p>");
			// The heading has four variants from two tests. A show-stopper priority gives
			// "Show-stopper" and any other priority gives "Issue", and a null "from" adds the
			// prefix "New ". For example, a show-stopper with "from" set yields "Show-stopper",
			// while a normal issue with "from" null yields "New issue".
			if (EntityOperations.equals(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "priority"), IssuePriorityImpl.SHOW_STOPPER)) {
				builderContext.appendIndent();
				if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), null)) {
					builderContext.appendIndent();
					builderContext.append("New show-stopper");
					builderContext.appendNewLine();
				} else {
					builderContext.appendIndent();
					builderContext.append("Show-stopper");
					builderContext.appendNewLine();
				}
			} else {
				builderContext.appendIndent();
				if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), null)) {
					builderContext.appendIndent();
					builderContext.append("New issue");
					builderContext.appendNewLine();
				} else {
					builderContext.appendIndent();
					builderContext.append("Issue");
					builderContext.appendNewLine();
				}
			}
			builderContext.appendNewLine();
			builderContext.append("</p>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<p>");
			// The id comes from the persistent Issue class instance for the entity, and the
			// summary is read with a null default. Both values pass through HtmlStringUtil.html,
			// while the surrounding tags are appended as literals.
			builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getId((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
			builderContext.append(" ");
			builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "summary", String.class, null)));
			builderContext.append("</p>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<p>");
			// The same null test on "from" chooses "by " or "moved by ", which is followed by the
			// visible name of the issue's updatedBy user.
			builderContext.append(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), null) ? "by " : "moved by ");
			builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"), "User")).getVisibleName(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updatedBy"))));
			builderContext.append("</p>");
			builderContext.appendNewLine();
			// The project paragraph appears only when "from" is set. Its name falls back to
			// "<undefined>" when the property has no value, unlike the summary, whose default is
			// null.
			if (!(EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), null))) {
				builderContext.appendIndent();
				builderContext.append("<p>from project ");
				builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("from"), "name", String.class, "<undefined>")));
				builderContext.append("</p>");
				builderContext.appendNewLine();
			}
			builderContext.appendIndent();
			builderContext.append("<p>");
			// The cast means the "reason" entry must be a String or null.
			builderContext.append(HtmlStringUtil.html((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("reason")));
			builderContext.append("</p>");
			builderContext.appendNewLine();
			builderContext.appendIndent();
			builderContext.append("<p>");
			// The issue's persistent class builds the URL from both the "user" entity and the
			// issue.
			builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).getUrl((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("user"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
			builderContext.append("</p>");
			builderContext.appendNewLine();

  }

  protected void doPopulateBindings(final Map<String, Object> rootMap, final PopulateParameters populateParameters) {
  }

  /**
   * With a current component in the context, a child already registered under templateName is
   * reused; otherwise a new one is created under that parent. Without a current component, a root
   * instance named "AssignIssueJabber" is made, so templateName is unused in that case.
   */
  public static TemplateComponent getTemplateComponent
    (TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent = null;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      // if current template component is not null
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        // old child template component is null, create new one
        templateComponent = new AssignIssueJabber_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      //current template component is null, create new one
      templateComponent = new AssignIssueJabber_HtmlTemplateComponent();
    }
    // Parameters are set after both branches because the constructors used above take none. A
    // reused component must also receive this call's values in place of those from its earlier
    // build.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
