/*
 * Renders the title row for an issue history entry: a tr of class title holding one td that spans
 * two columns and shows who made the change and when. Every value comes from the Entity under the
 * "next" template parameter. That entity is wrapped as an IssueImpl to read getHistoryUpdatedBy
 * and getHistoryUpdated. The static getTemplateComponent factory reuses or creates the component,
 * then sets the parameters that renderTemplate reads.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main._FormatTables;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.persistent.UserProfileImpl;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class IssueChangeHeader_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes straight to TemplateComponent, with null for whichever of controller
   * and parent is absent.
   */
  public IssueChangeHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueChangeHeader_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public IssueChangeHeader_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public IssueChangeHeader_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a caller-supplied name, the template name is fixed to "IssueChangeHeader".
   */
  public IssueChangeHeader_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "IssueChangeHeader", templateParameters);
  }

  public IssueChangeHeader_HtmlTemplateComponent() {
    super(null, null, "IssueChangeHeader");
  }


  /**
   * Rendering runs under an InheritTransactionExecutor, as in FullScreenStatusLine.
   */
  public void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr class=\"title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"title\" colspan=\"2\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The updater's name becomes a link only when their profile, read through the "profile" to-one
    // association, passes isAccessible for OperationImpl.READ. The association is resolved twice:
    // once to wrap the profile as UserProfileImpl, and once as the entity being checked. When the
    // check fails, the else branch writes the visible name as plain text.
    if (
      ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "profile"), "UserProfile")).isAccessible(OperationImpl.READ,
        AssociationSemantics.getToOne(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "profile")
      )) {

      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      // The href targets the User template keyed by userLogin. The value is the updater's login
      // attribute, with "<no user>" passed as the fallback argument.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User",
        "userLogin", new QueryParameter("userLogin",
          (String) PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "login", String.class, "<no user>"), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
      )));
      builderContext.append("\">");
      // The visible name comes from wrapping the updater as UserImpl and passing the same entity
      // back to getVisibleName. The text is escaped through HtmlStringUtil.html.
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "User")).getVisibleName(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), "User")).getVisibleName(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdatedBy((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")))));
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    // The update time is printed twice from the same getHistoryUpdated value. It appears first
    // with the "optimal" formatter from _FormatTables.DATE_FORMATS, then inside a span of class
    // light with the "humanDateTime" formatter. Both calls pass null for their last two arguments.
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdated((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), _FormatTables.DATE_FORMATS.getFormatter("optimal"), null, null)));
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<span class=\"light\">(");
    builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next"), "Issue")).getHistoryUpdated((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("next")), _FormatTables.DATE_FORMATS.getFormatter("humanDateTime"), null, null)));
    builderContext.append(")</span>");
    builderContext.appendNewLine();
    // These decreases pair with the increases after the td and tr openings, restoring the starting
    // indentation.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }

  /**
   * No bindings are populated; the row holds only a link and text.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Reuses the component getOldChildTemplateComponent returns for templateName when there is a
   * current component and that lookup is non-null. Otherwise it creates a child of the current
   * component, or a parentless IssueChangeHeader instance when there is no current component. In
   * each branch the given parameters are set on the component before it is returned.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      TemplateComponent oldChildTemplateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (oldChildTemplateComponent != null) {
        templateComponent = oldChildTemplateComponent;
      } else {
        templateComponent = new IssueChangeHeader_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new IssueChangeHeader_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
