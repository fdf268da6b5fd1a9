/*
 * Renders the cells of one work item row: its date, its wiki-formatted description, its duration
 * and, if the item is writable, edit and delete links. The work item is read from the "item"
 * template parameter on each use, and an optional "onDelete" callback runs after a deletion. A
 * delete event registered in initEventHandlers calls delete(), which removes the entity, commits
 * it at once and then notifies the callback. The output is bare <td> elements, so it must be
 * placed inside a <tr> opened by the including template.
 */
package jetbrains.youtrack.timetracking.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.BaseWorkItemImpl;
import jetbrains.youtrack.timetracking.persistence.IssueWorkItemImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Expects the "item" parameter to hold an entity that can be viewed both as a BaseWorkItem and as
 * an IssueWorkItem, because rendering casts it to both.
 */
public class WorkItemContent_HtmlTemplateComponent extends TemplateComponent {


  public WorkItemContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public WorkItemContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public WorkItemContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public WorkItemContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no parent, the template name defaults to "WorkItemContent".
   */
  public WorkItemContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "WorkItemContent", templateParameters);
  }

  public WorkItemContent_HtmlTemplateComponent() {
    super(null, null, "WorkItemContent");
  }

  @Override
  protected void initEventHandlers() {
    // The handler is bound to this component's event path for "methodCall_delete", so only a
    // delete request addressed to this instance runs delete().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_delete")) {
      @Override
      public void handle() {
        WorkItemContent_HtmlTemplateComponent.this.delete();
      }
    });
  }



  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext _context) {
    _context.appendIndent();
    _context.append("<td>");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"ttrack-date\">");
    // The stored "date" value is read as a Long, converted to the current user's time zone and
    // printed with the "humanDate" formatter; a missing date would reach convert as null.
    _context.append(DateTimeOperations.print(DateTimeOperations.convert((Long) PrimitiveAssociationSemantics.get(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")), "date", null), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getTimeZone(CurrentUserResidence.getResident())), DateFormats.INSTANCE.getFormatter("humanDate"), null));
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</td>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<td class=\"ttrack-td-wrp\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<table class=\"ttrack-comment\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<tr>");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<td>");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    // The description blob is run through the wiki processor with the item's issue set as the link
    // context, and the processed result is appended as markup rather than as escaped text.
    _context.append(((CharismaWikiProcessorMarkup) CharismaWikiProcessor.getInstance().createProcessor(PrimitiveAssociationSemantics.getBlobAsString(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")), "description"))).setIssueLinkissue(((BaseWorkItemImpl) DnqUtils.getPersistentClassInstance(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")), "BaseWorkItem")).getIssue(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")))).processSafe(_context));
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</td>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</tr>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</table>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</td>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<td class=\"ttrack-duration-wrp\">");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"ttrack-duration\">");
    // The current template component is cast to this class, so this render relies on being run as
    // the current component.
    _context.append(((WorkItemContent_HtmlTemplateComponent) _context.getCurrentTemplateComponent()).getDurationPresentation());
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</td>");
    _context.appendNewLine();
    _context.appendIndent();
    _context.append("<td>");
    _context.appendNewLine();
    _context.increaseIndent();
    _context.appendIndent();
    _context.append("<div class=\"ttrack-actions\">");
    _context.appendNewLine();
    _context.increaseIndent();
    // Edit and delete links are written only when the item reports itself write-accessible;
    // otherwise the actions div is left empty.
    if (((IssueWorkItemImpl) DnqUtils.getPersistentClassInstance(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")), "IssueWorkItem")).isWriteAccessible(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")))) {
      _context.appendIndent();
      _context.append("<a");
      _context.append(" cn=\"");
      // "cn" holds the reference path of the "editWorkItem" action, and "p0" holds the item
      // converted to a string by the typeConvertManager bean, so the action can find the entity
      // again.
      _context.append(_context.getCurrentTemplateComponent().getRefPath("editWorkItem"));
      _context.append("\"");
      _context.append(" p0=\"");
      _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")))));
      _context.append("\"");
      // Template parameter attributes are added after p0 and before the id, placed in the same
      // anchor tag.
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      // The element id combines the labeled input name for this action with the item, so each
      // row's edit link gets its own id.
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("editWorkItem"), ((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")))));
      _context.append("\"");
      _context.append(" class=\"ttrack-edit small-edit-btn\"");
      _context.append(" href=\"javascript:void(0)\">");
      _context.appendNewLine();
      _context.increaseIndent();
      _context.appendIndent();
      _context.append("<span class=\"small-edit-ico\"></span>");
      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</a>");
      _context.appendNewLine();
      _context.appendIndent();
      _context.append("<a");
      _context.append(" cn=\"");
      // Built like the edit link, but aimed at the "deleteWorkItem" reference path, with its own
      // id and delete styling.
      _context.append(_context.getCurrentTemplateComponent().getRefPath("deleteWorkItem"));
      _context.append("\"");
      _context.append(" p0=\"");
      _context.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")))));
      _context.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(_context);
      _context.append(" id=\"");
      _context.append(HtmlStringUtil.html(_context.checkId("id", _context.getCurrentTemplateComponent().getFullLabeledInputName("deleteWorkItem"), ((Entity) _context.getCurrentTemplateComponent().getTemplateParameters().get("item")))));
      _context.append("\"");
      _context.append(" class=\"ttrack-edit small-delete-btn\"");
      _context.append(" href=\"javascript:void(0)\">");
      _context.appendNewLine();
      _context.increaseIndent();
      _context.appendIndent();
      _context.append("<span class=\"small-delete-ico\"></span>");
      _context.appendNewLine();
      _context.decreaseIndent();
      _context.appendIndent();
      _context.append("</a>");
      _context.appendNewLine();
    }
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</div>");
    _context.appendNewLine();
    _context.decreaseIndent();
    _context.appendIndent();
    _context.append("</td>");
    _context.appendNewLine();
  }

  /**
   * Removes the entity and calls intermediateCommit before running the callback, so the removal is
   * already committed when "onDelete" runs. If no callback was passed, only the removal and commit
   * take place.
   */
  private void delete() {
    EntityOperations.remove(((Entity) getTemplateParameters().get("item")));
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    if (((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onDelete")) != null) {
      ((_FunctionTypes._void_P0_E0) getTemplateParameters().get("onDelete")).invoke();
    }
  }

  /**
   * The text comes from Misc.getItemDurationRepresentation for the current item and is appended to
   * the output as-is.
   */
  public String getDurationPresentation() {
    return Misc.getItemDurationRepresentation(((Entity) getTemplateParameters().get("item")));
  }

}
