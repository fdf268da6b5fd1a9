/*
 * Renders a block for the issue held in the "issue" template parameter, holding a saved-draft
 * notice and a clear link, and refreshes the component when that link is clicked. The element id
 * comes from the clearDraftMsg request parameter and becomes the refresh target before anything is
 * rendered. The block gets an extra CSS class when the current user's profile sets
 * propertiesOnTheLeft. The notice appears only for drafts edited after creation. The link text
 * comes from getClearLabel, which also depends on the issue's draft state.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ClearDraft_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Nested forms pass a parent component and no owner, using the parameter name under that parent.
   */
  public ClearDraft_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String paramName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, paramName, templateParameters);
  }

  public ClearDraft_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String paramName) {
    super(null, parentTemplateComponent, paramName);
  }

  /**
   * Owner-based forms bind the component to an action controller; this one passes no parent.
   */
  public ClearDraft_HtmlTemplateComponent(TemplateActionController ownerComponent, String name, Map<String, Object> params) {
    super(ownerComponent, null, name, params);
  }

  public ClearDraft_HtmlTemplateComponent(TemplateActionController ownerComponent, TemplateComponent parentTemplateComponent, String name, Map<String, Object> params) {
    super(ownerComponent, parentTemplateComponent, name, params);
  }

  /**
   * Standalone forms pass neither owner nor parent and fix the component name as ClearDraft.
   */
  public ClearDraft_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ClearDraft", templateParameters);
  }

  public ClearDraft_HtmlTemplateComponent() {
    super(null, null, "ClearDraft");
  }

  protected void initEventHandlers() {
    // Binds the click event of the clearButton widget to a handler that queues a refresh of this
    // whole component, so it re-renders from the current issue state.
    addEventHandler(new TemplateEventHandler(this.getWidget("clearButton").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(ClearDraft_HtmlTemplateComponent.this, HtmlTemplate.refresh(ClearDraft_HtmlTemplateComponent.this));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("clearDraftMsg");

    // Recording the refresh id before the hidden check means it is set even when the hidden path
    // returns early.
    setRefreshElementId(id);

    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("clearDraftMsg")));
    builderContext.append("\" class=\"draft ");
    // Reads the current user's profile flag propertiesOnTheLeft as a Boolean to decide on the
    // extra draft_properties_left class.
    if (PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "propertiesOnTheLeft", Boolean.class, null).booleanValue()) {
      builderContext.append("draft_properties_left");
    }
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Shows the notice only for a draft whose created and updated timestamps differ when compared
    // down to milliseconds; a draft with created and updated both at the same instant shows
    // nothing. The updated time is converted to the current user's time zone, printed with the
    // optimalPrecise formatter in the localizer's locale, escaped, and substituted into
    // Draft_saved_{0}.
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "created", null), CompareType.NE, (Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), DateTimeFieldType.millisOfSecond())) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ClearDraft.Draft_saved_{0}", builderContext, HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), "updated", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("optimalPrecise"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
    }
    builderContext.appendIndent();
    // The link carries cn, the reference path of clearButton, and p0, the issue converted to a
    // string by the typeConvertManager bean.
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("clearButton"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is produced by checkId from the full labeled input name of clearButton together with
    // the issue.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("clearButton"), (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"action\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // The text is read through the current template component, so it switches between the
    // ClearDraft.Clear_draft and ClearDraft.Clear messages.
    builderContext.append(HtmlStringUtil.html(((ClearDraft_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getClearLabel()));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // Undoes the indent increase made after the opening div, so the closing tag lines up with it.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Chooses the label from the issue's draft state: ClearDraft.Clear_draft for a draft, otherwise
   * ClearDraft.Clear, both looked up through the localizer bean.
   */
  public String getClearLabel() {
    if (((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) getTemplateParameters().get("issue"), "Issue")).isDraft((Entity) getTemplateParameters().get("issue"))) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ClearDraft.Clear_draft");
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ClearDraft.Clear");
    }
  }
}
