/*
 * Renders and drives a dialog that moves a TeamCity change onto another issue. showDlg stores the
 * change and the projects visibly mapped on the change's server, loads the template, shows the
 * dialog and focuses the issue-id input. While the user types, checkAndSuggestIssueId offers issue
 * suggestions from those projects, keeping only issues the user may update that differ from the
 * "currentIssue" template parameter. The typed text reaches targetIssueId through the input's
 * bound value. move resolves that text, refuses an issue already linked to the same change,
 * creates the link, calls the "detachHandler" template parameter, flushes the session and hides.
 * showDlg must run before move or suggestions, because only it sets change and projects.
 */
package jetbrains.charisma.teamcity.ui.changes;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.buildServer.server.rest.data.Issues;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.persistence.TeamcityChangeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SelectTargetIssueDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The change being moved; set only by showDlg, and move reads its id and server to check for an
   * existing link and to build the new one.
   */
  private TeamcityChangeDTO change;
  private Iterable<Issues> candidates;
  /**
   * Projects that bound issue suggestions, taken from the change's server in showDlg; null until
   * showDlg has run.
   */
  private Iterable<Entity> projects;
  private _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> callback;
  /**
   * Raw text of the target-issue input, written by the ValuePopulator registered in renderTemplate
   * when a request posts the field; it may be null or carry surrounding whitespace, which
   * checkTargetIssueId trims away.
   */
  private String targetIssueId;

  /**
   * Each constructor forwards to TemplateComponent; those given no action controller or parent
   * pass null in its place.
   */
  public SelectTargetIssueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String labelName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, labelName, templateParameters);
  }

  public SelectTargetIssueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String labelName) {
    super(null, parentTemplateComponent, labelName);
  }

  public SelectTargetIssueDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String labelName, Map<String, Object> templateParameters) {
    super(templateActionController, null, labelName, templateParameters);
  }

  public SelectTargetIssueDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String labelName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, labelName, templateParameters);
  }

  /**
   * Without a label name the component uses "SelectTargetIssueDialog" as its label.
   */
  public SelectTargetIssueDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SelectTargetIssueDialog", templateParameters);
  }

  public SelectTargetIssueDialog_HtmlTemplateComponent() {
    super(null, null, "SelectTargetIssueDialog");
  }

  /**
   * Binds the three client events to the private actions; each handler is found by its event path,
   * so the names here must match the paths the client sends.
   */
  protected void initEventHandlers() {
    
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_move")) {
      public void handle() {
        
        move();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        
        cancel();
      }
    });
    
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_checkAndSuggestIssueId")) {
      public void handle() {
        
        // The suggestion event carries the typed text and the caret position as event parameters,
        // read here under "__param__query" and "__param__caretPos" and passed straight to
        // checkAndSuggestIssueId.
        checkAndSuggestIssueId((String) ControllerOperations.getEventParameter("__param__query", String.class), (Integer) ControllerOperations.getEventParameter("__param__caretPos", Integer.class));
      }
    });
  }

  /**
   * Writes the dialog markup into the builder: a tool bar with a focus anchor and a close link, a
   * localized title, a body with the required issue-id field and its script, and a south panel
   * with Move and Cancel buttons. Each increaseIndent is matched by a later decreaseIndent, so
   * nested elements line up and the builder's indent ends where it started.
   */
  protected void renderTemplate(Map<String, Object> parameters, TBuilderContext __thisBuilderContext__) {
    // The dialog element's id is computed first and registered as the refresh element, so later
    // refreshes of this component target that element.
    String id = ParameterUtil.getParameterString("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("dialog")});
    setRefreshElementId(id);
    
    // When tryRenderHidden reports true, the method stops here and none of the markup below is
    // emitted.
    if (tryRenderHidden(parameters, __thisBuilderContext__, id)) {
      return;
    };
  
    __thisBuilderContext__.appendIndent();
    __thisBuilderContext__.append("<div");
     __thisBuilderContext__.append(" cn=\"");
     __thisBuilderContext__.append(__thisBuilderContext__.getCurrentTemplateComponent().getRefPath("dialog"));
     __thisBuilderContext__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__thisBuilderContext__);

    __thisBuilderContext__.append(" id=\"");
    // The id goes through checkId and then HtmlStringUtil.html before it is placed in the
    // attribute; the same pattern is used for every element id below.
    __thisBuilderContext__.append(HtmlStringUtil.html(__thisBuilderContext__.checkId("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("dialog")})));
    __thisBuilderContext__.append("\"");

      __thisBuilderContext__.append(" class=\"jt-panel jt-dialog\"");
    

     __thisBuilderContext__.append(">");
    __thisBuilderContext__.appendNewLine();
    __thisBuilderContext__.increaseIndent();

    
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<div class=\"jt-tools\">");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.increaseIndent();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<a");
       __thisBuilderContext__.append(" cn=\"");
       __thisBuilderContext__.append(__thisBuilderContext__.getCurrentTemplateComponent().getRefPath("getFocus"));
       __thisBuilderContext__.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__thisBuilderContext__);

      __thisBuilderContext__.append(" id=\"");
      __thisBuilderContext__.append(HtmlStringUtil.html(__thisBuilderContext__.checkId("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
      __thisBuilderContext__.append("\"");

        __thisBuilderContext__.append(" class=\"jt-dialod-focus\"");
      
 __thisBuilderContext__.append(" href=\"javascript:void(0)\"");

       __thisBuilderContext__.append("></a>");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<a");
       __thisBuilderContext__.append(" cn=\"");
       __thisBuilderContext__.append(__thisBuilderContext__.getCurrentTemplateComponent().getRefPath("closeDialog"));
       __thisBuilderContext__.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__thisBuilderContext__);

      __thisBuilderContext__.append(" id=\"");
      __thisBuilderContext__.append(HtmlStringUtil.html(__thisBuilderContext__.checkId("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("closeDialog")})));
      __thisBuilderContext__.append("\"");

        __thisBuilderContext__.append(" class=\"jt-dialog-close\"");
      
 __thisBuilderContext__.append(" href=\"javascript:void(0)\"");

       __thisBuilderContext__.append(">&nbsp;</a>");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.decreaseIndent();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("</div>");
      __thisBuilderContext__.appendNewLine();
    
 __thisBuilderContext__.appendIndent();

    // localizedMsgForTemplateContent writes the message directly into the builder, unlike the
    // Cancel label further down, which is fetched with localizedMsg and passed through
    // HtmlStringUtil.html.
    __thisBuilderContext__.append("<div class=\"jt-panel-title\">");
 ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectTargetIssueDialog.Move_Change", __thisBuilderContext__, new Object[0]);
 __thisBuilderContext__.append("</div>");
 __thisBuilderContext__.appendNewLine();
    __thisBuilderContext__.appendIndent();
    __thisBuilderContext__.append("<div class=\"jt-bl-wrapper\">");
    __thisBuilderContext__.appendNewLine();
    __thisBuilderContext__.increaseIndent();

    
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.increaseIndent();
      
  __thisBuilderContext__.appendIndent();
  __thisBuilderContext__.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
       __thisBuilderContext__.append(">");
  __thisBuilderContext__.appendNewLine();
  __thisBuilderContext__.increaseIndent();
  
    __thisBuilderContext__.appendIndent();
    __thisBuilderContext__.append("<label");
     __thisBuilderContext__.append(" cn=\"");
     __thisBuilderContext__.append(__thisBuilderContext__.getCurrentTemplateComponent().getRefPath("targetIssueIdLabel"));
     __thisBuilderContext__.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(__thisBuilderContext__);

    __thisBuilderContext__.append(" id=\"");
    __thisBuilderContext__.append(HtmlStringUtil.html(__thisBuilderContext__.checkId("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueIdLabel")})));
    __thisBuilderContext__.append("\"");
 __thisBuilderContext__.append(" for=\"");
 // The label's for attribute is built from the same getFullLabeledInputName("targetIssueId") as
 // the input's id, so the two stay linked only while both use that name.
 __thisBuilderContext__.append( ParameterUtil.getParameterString("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueId")}));
 __thisBuilderContext__.append("\"");
 __thisBuilderContext__.append(">");
 ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectTargetIssueDialog.Select_target_issue", __thisBuilderContext__, new Object[0]);
 __thisBuilderContext__.append("</label>");
    __thisBuilderContext__.appendNewLine();
    
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<input");
       __thisBuilderContext__.append(" name=\"");
       __thisBuilderContext__.append(HtmlStringUtil.html( ParameterUtil.getParameterStringWithPostDirect(__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueId"))));
       __thisBuilderContext__.append("\"");
           __thisBuilderContext__.append(" cn=\"");
           __thisBuilderContext__.append(__thisBuilderContext__.getCurrentTemplateComponent().getRefPath("targetIssueId"));
           __thisBuilderContext__.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(__thisBuilderContext__);

          __thisBuilderContext__.append(" id=\"");
          __thisBuilderContext__.append(HtmlStringUtil.html(__thisBuilderContext__.checkId("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueId")})));
          __thisBuilderContext__.append("\"");

            __thisBuilderContext__.append(" class=\"jt-input\"");
          
 __thisBuilderContext__.append(" type=\"text\" value=\"");
 // registerInputValue ties the input to targetIssueId: it is given the field's current value and
 // the posted parameter for this input and returns the text to render, and on a later request the
 // ValuePopulator copies the posted string back into targetIssueId, which is the value move and
 // checkTargetIssueId later read.
 __thisBuilderContext__.append(HtmlStringUtil.html(__thisBuilderContext__.getCurrentTemplateComponent().registerInputValue(BoundValue.create(targetIssueId, new ValuePopulator(){
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;
        targetIssueId = (String) __bv.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("targetIssueId"), true), false)));
 __thisBuilderContext__.append("\"");
  __thisBuilderContext__.append("/>");
    __thisBuilderContext__.appendNewLine();
    
 __thisBuilderContext__.appendIndent();

    __thisBuilderContext__.append("<div class=\"jt-fieldset-descr\">");
 ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectTargetIssueDialog.The_change_will_be_attached_to_this_issue", __thisBuilderContext__, new Object[0]);
 __thisBuilderContext__.append("</div>");
 __thisBuilderContext__.appendNewLine();
    __thisBuilderContext__.decreaseIndent();
    __thisBuilderContext__.appendIndent();
    __thisBuilderContext__.append("</div>");
    __thisBuilderContext__.appendNewLine();
    
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.appendNewLine();
      // The script lines are collected into the "__JAVASCRIPT_CONTENT__" block rather than written
      // into the markup, and endContentBlock closes that block before the enclosing divs are
      // finished.
      __thisBuilderContext__.startContentBlock("__JAVASCRIPT_CONTENT__");
      
  __thisBuilderContext__.appendIndent();
  __thisBuilderContext__.append("cr.findGlobal(\"");
  // The input widget's id is looked up through its widget and escaped with
  // JsStringUtil.stringLiteral before it is placed inside the double-quoted script string.
  __thisBuilderContext__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__thisBuilderContext__.getCurrentTemplateComponent(), "targetIssueId"))));
  __thisBuilderContext__.append("\", []).attachWatcher(true);");
  __thisBuilderContext__.appendNewLine();
  
 __thisBuilderContext__.appendIndent();

    __thisBuilderContext__.append("cr.findGlobal(\"");
    __thisBuilderContext__.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(__thisBuilderContext__.getCurrentTemplateComponent(), "targetIssueId"))));
    // Enables the watcher attached above with a delay of 250 milliseconds.
    __thisBuilderContext__.append("\", []).setWatcherDelay(250);");
 __thisBuilderContext__.appendNewLine();

      __thisBuilderContext__.endContentBlock();
    __thisBuilderContext__.decreaseIndent();
    __thisBuilderContext__.appendIndent();
    __thisBuilderContext__.append("</div>");
    __thisBuilderContext__.appendNewLine();
    
      __thisBuilderContext__.decreaseIndent();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("</div>");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.increaseIndent();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<div");
       __thisBuilderContext__.append(" class=\"jt-panel\"");
       __thisBuilderContext__.append(">");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.increaseIndent();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<div class=\"jt-panel-content\">");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.increaseIndent();
      __thisBuilderContext__.appendIndent();
      // Move and Cancel buttons; their ref paths "move" and "cancel" sit beside the event paths
      // "methodCall_move" and "methodCall_cancel" registered in initEventHandlers.
      __thisBuilderContext__.append("<button");
       __thisBuilderContext__.append(" cn=\"");
       __thisBuilderContext__.append(__thisBuilderContext__.getCurrentTemplateComponent().getRefPath("move"));
       __thisBuilderContext__.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__thisBuilderContext__);

      __thisBuilderContext__.append(" id=\"");
      __thisBuilderContext__.append(HtmlStringUtil.html(__thisBuilderContext__.checkId("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("move")})));
      __thisBuilderContext__.append("\"");

        __thisBuilderContext__.append(" class=\"jt-button ring-btn ring-btn_blue\"");
      
 __thisBuilderContext__.append(">");
 ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("SelectTargetIssueDialog.Move", __thisBuilderContext__, new Object[0]);
 __thisBuilderContext__.append("</button>");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("<button");
       __thisBuilderContext__.append(" cn=\"");
       __thisBuilderContext__.append(__thisBuilderContext__.getCurrentTemplateComponent().getRefPath("cancel"));
       __thisBuilderContext__.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(__thisBuilderContext__);

      __thisBuilderContext__.append(" id=\"");
      __thisBuilderContext__.append(HtmlStringUtil.html(__thisBuilderContext__.checkId("id", new Object[]{__thisBuilderContext__.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
      __thisBuilderContext__.append("\"");

        __thisBuilderContext__.append(" class=\"jt-button ring-btn\"");
      
 __thisBuilderContext__.append(">");
 __thisBuilderContext__.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
 __thisBuilderContext__.append("</button>");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.decreaseIndent();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("</div>");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.decreaseIndent();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("</div>");
      __thisBuilderContext__.appendNewLine();
      __thisBuilderContext__.decreaseIndent();
      __thisBuilderContext__.appendIndent();
      __thisBuilderContext__.append("</div>");
      __thisBuilderContext__.appendNewLine();
    __thisBuilderContext__.decreaseIndent();
    __thisBuilderContext__.appendIndent();
    __thisBuilderContext__.append("</div>");
    __thisBuilderContext__.appendNewLine();
  }

  /**
   * Runs the move in a fixed order: validate the target, reject a duplicate link, create the new
   * link, detach through the caller's handler, flush, then hide. Any early return leaves the
   * dialog open so the user can correct the input.
   */
  private void move() {
    // A null result means the text matched no issue or the user cannot update it;
    // checkTargetIssueId has already highlighted the input, so move just stops.
    Entity targetIssue = checkTargetIssueId();
    if (EntityOperations.equals(targetIssue, null)) {
      return;
    }
    // Looks for a TeamcityChange entity with this change's id, on this change's server, already
    // linked to the target issue. For example, if change 42 from server S is already on the chosen
    // issue, the query is non-empty, an error message is shown and nothing is created.
    if (!(QueryOperations.isEmpty(QueryOperations.query(null, "TeamcityChange", new And(new And(new PropertyEqual("id", Long.valueOf(change.id)),  new LinkEqual("server", change.server)), new LinkEqual("issue", targetIssue)))))) {
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectTargetIssueDialog_TemplateController.Target_issue_is_already_associated_with_the_change" , new Object[0])));
      return;
    }
    // Creates a TeamcityChange for the target issue from the DTO's data.
    TeamcityChangeImpl.constructor(targetIssue,  change);
     ((_FunctionTypes._void_P1_E0)getTemplateParameters().get("detachHandler")).invoke(change);
    // The transient session is flushed after both the new link and the detach step, so both
    // changes are written before the dialog is hidden.
    DnqUtils.getCurrentTransientSession().flush();
    hide();
  }

  private void cancel() {
    hide();
  }

  /**
   * Queues two client commands: hide the "dialog" widget, then unload this template.
   */
  private void hide() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog", new Object[0])).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Entry point for the caller: it must run before any other action, because it sets change and
   * projects.
   */
  public void showDlg(TeamcityChangeDTO change) {
    this.change = change;

    Entity server = this.change.server;
    this.projects = TCIntegrationMethods.getVisiblyMappedProjects(server);

    // The template is loaded first, then the dialog widget is made visible, then focus moves to
    // the issue-id input; each step is queued as a command response for the client.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("dialog", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("dialog", new Object[0])).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("targetIssueId", new Object[0])), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("targetIssueId", new Object[0])).getWidgetId()));
  }

  /**
   * Answers a suggestion event by sending suggestions for the typed query back to the input, then
   * checks whatever value is currently bound in targetIssueId.
   */
  private void checkAndSuggestIssueId(String query, int caretPos) {
    final Entity user = CurrentUserResidence.getResident();
    // The current user and the "currentIssue" template parameter are captured as final locals so
    // the filter closure below can use them.
    final Entity current = (Entity) getTemplateParameters().get("currentIssue");
    
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("targetIssueId", new Object[0])), HtmlTextComponent.suggest(getWidget(ParameterUtil.getParameterString("targetIssueId", new Object[0])).getWidgetId(), query, caretPos, IssueService.getIssueSuggestions(query, this.projects, new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      @Override
      public Boolean invoke(Entity it) {
        // A suggestion is kept only when the user may update the issue and it is not the current
        // issue; notEquals treats two nulls as equal.
        return ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).isAccessible(Operation.UPDATE, user, it) && notEquals(it, current);
      }
    })));
    
    // This checks the bound targetIssueId, not the query parameter, so the highlight reflects the
    // last value posted into the field.
    checkTargetIssueId();
  }

  /**
   * Resolves the trimmed input to an issue and returns null when none is found or the current user
   * lacks UPDATE access; in either null case the input is highlighted with the localized "select
   * target issue" message. For example, "  X  " is looked up as "X".
   */
  private Entity checkTargetIssueId() {
    Entity issue = IssueImpl.fromId(trim(targetIssueId));
    // An issue the user cannot update is treated like a missing one, so both cases end in the same
    // highlight and null result.
    if (!(EntityOperations.equals(issue, null)) && !(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.UPDATE, CurrentUserResidence.getResident(), issue))) {
      issue = null;
    }
    if (EntityOperations.equals(issue, null)) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("targetIssueId", new Object[0])), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("targetIssueId", new Object[0])).getWidgetId(), ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SelectTargetIssueDialog_TemplateController.Select_target_issue" , new Object[0])));
    }
    return issue;
  }

  private static boolean notEquals(Object o1, Object o2) {
    // Null-safe inequality: two nulls count as equal (false), one null against a non-null value
    // gives true, and otherwise equals decides.
    return o1 != null ? !o1.equals(o2) : o1 != o2;
  }

  /**
   * Trims surrounding whitespace and passes null through unchanged instead of throwing.
   */
  public static String trim(String s) {
    return s == null ? null : s.trim();
  }
}
