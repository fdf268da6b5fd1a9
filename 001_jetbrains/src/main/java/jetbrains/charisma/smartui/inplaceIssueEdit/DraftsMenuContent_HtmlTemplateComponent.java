/*
 * Renders the list items of the drafts dropdown, one li per draft of the current user, in the
 * order getOrderedDrafts returns them. Each item links to the NewIssue page with the draft's id,
 * shows the draft title with its summary as a tooltip, and shows its updated time. The draft equal
 * to the "currentIssue" template parameter gets an extra current class and no delete control.
 * Every other draft gets a delete span whose "delete" ref path and p0 attribute carry the draft,
 * which DraftsMenu's click handler reads back as parameter 0. Only li elements are written; the
 * enclosing ul comes from the parent component.
 */
package jetbrains.charisma.smartui.inplaceIssueEdit;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.DraftUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeZone;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class DraftsMenuContent_HtmlTemplateComponent extends TemplateComponent {

  public DraftsMenuContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftsMenuContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DraftsMenuContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DraftsMenuContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DraftsMenuContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DraftsMenuContent", templateParameters);
  }

  public DraftsMenuContent_HtmlTemplateComponent() {
    super(null, null, "DraftsMenuContent");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The current user is resolved from CurrentUserResidence and cast to UserImpl, and each of
    // that user's drafts yields exactly one li.
    for (final Entity draft : ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getOrderedDrafts(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<li>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" cn=\"");
      // The cn ref path binds the anchor to the "draft" widget, and p0 holds the draft's string
      // form from the typeConvertManager, HTML-escaped, so the entity can be restored on the
      // server from the markup.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("draft"));
      builderContext.append("\"");
      builderContext.append(" p0=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft)));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The draft itself is part of the id key, so each li gets a distinct id even though the
      // labeled input name is the same on every pass of the loop.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("draft"), draft})));
      builderContext.append("\"");
      builderContext.append(" class=\"draft__list__i ");
      // When the draft is not the current issue, the class value ends with a trailing space before
      // the closing quote, which is harmless in HTML.
      if (EntityOperations.equals(draft, (Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("currentIssue"))) {
        builderContext.append("draft__list__i_current");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"");
      // The draftId query value uses the same typeConvertManager string as p0, so the NewIssue
      // page can resolve the same draft that the menu lists.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("NewIssue", "", new QueryParameter[]{new QueryParameter("draftId", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))})));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // This is the inverse of the highlight test, so the draft being edited never gets a delete
      // control in its own menu.
      if (!EntityOperations.equals(draft, (Entity) ((DraftsMenuContent_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("currentIssue"))) {
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("delete"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(draft)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The delete id is keyed by the draft in the same way as the anchor id, so several delete
        // spans in one list keep distinct ids.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("delete"), draft})));
        builderContext.append("\"");
        builderContext.append(" class=\"small-delete-ico font-icon icon-delete draft__list__action_remove\"");
        builderContext.append(">&nbsp;</span>");
        builderContext.appendNewLine();
      }
      builderContext.appendIndent();
      builderContext.append("<div title=\"");
      // The full summary goes only into the title tooltip, while the visible text comes from
      // DraftUtil.getDraftTitle.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(draft, "summary", String.class, null)));
      builderContext.append("\" class=\"draft__list__text\">");
      builderContext.append(HtmlStringUtil.html(DraftUtil.getDraftTitle(draft)));
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<span class=\"draft__list__updated\">");
      // The "updated" property is read as a Long, converted to a date-time in the JVM default
      // zone, and printed with the "optimal" formatter in the localizer's current locale.
      builderContext.append(HtmlStringUtil.html(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(draft, "updated", null), DateTimeZone.getDefault()), DateFormats.INSTANCE.getFormatter("optimal"), ((Localizer) ServiceLocator.getBean("localizer")).getLocale())));
      builderContext.append("</span>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</li>");
      builderContext.appendNewLine();
    }
  }

}
