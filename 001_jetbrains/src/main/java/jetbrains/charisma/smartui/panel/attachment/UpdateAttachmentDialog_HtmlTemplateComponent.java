/*
 * Renders and drives a dialog for editing one issue attachment: renaming it, choosing which user
 * group may see it, or deleting it. showDlg has to run first, because it checks update permission,
 * stores the issue, attachment and save callback in the fields, and queues responses that refresh,
 * load and show the dialog and then focus the name input. renderTemplate reads the stored
 * attachment to fill the group selector (non-guests only) and the name field. The handlers set up
 * in initEventHandlers send button clicks and method-call events to update, cancel and remove.
 * They send the group combobox's Load event to getupdAttPermittedGroupData, whose script goes back
 * to the browser as an eval response. update checks the name, writes the group and base name,
 * hides the dialog and passes the attachment to the stored callback.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.comments.CommentWrapper;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class UpdateAttachmentDialog_HtmlTemplateComponent extends jetbrains.mps.webr.runtime.templateComponent.TemplateComponent {
  /**
   * Callback that update invokes with the attachment after a successful save. It is set only by
   * showDlg, so update dereferences null if showDlg was never called on this instance.
   */
  private _FunctionTypes._void_P1_E0<? super jetbrains.exodus.entitystore.Entity> onSave;
  /**
   * Issue that owns the attachment. getupdAttPermittedGroupData reads its project to list the
   * groups, and remove uses it when no commentWrapper template parameter is present.
   */
  private jetbrains.exodus.entitystore.Entity issue;
  /**
   * Attachment being edited. It is read by renderTemplate, update and remove, and is assigned only
   * in showDlg.
   */
  private jetbrains.exodus.entitystore.Entity attachment;

  /**
   * Constructors differ only in which of controller, parent, template name and parameters they
   * pass to the superclass. Missing pieces are passed as null.
   */
  public UpdateAttachmentDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdateAttachmentDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UpdateAttachmentDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UpdateAttachmentDialog_HtmlTemplateComponent(jetbrains.mps.webr.runtime.templateComponent.TemplateActionController templateActionController, jetbrains.mps.webr.runtime.templateComponent.TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * With no controller or parent, the template name defaults to "UpdateAttachmentDialog".
   */
  public UpdateAttachmentDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpdateAttachmentDialog", templateParameters);
  }

  public UpdateAttachmentDialog_HtmlTemplateComponent() {
    super(null, null, "UpdateAttachmentDialog");
  }

  @Override
  protected void initEventHandlers() {
    // A click on the updateFile button and the methodCall_update event path both end in update, so
    // the two ways of saving share one code path.
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getWidget("updateFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.update();
      }
    }));
    // The group combobox raises Load to fetch its option list. The handler reads the typed prefix
    // and skip offset from the event parameters and hands them to getupdAttPermittedGroupData.
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getWidget("updAttPermittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        String data = UpdateAttachmentDialog_HtmlTemplateComponent.this.getupdAttPermittedGroupData((String) ControllerOperations.<String>getEventParameter("prefix", String.class), (Integer) ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        // The returned string is JavaScript, so it is queued as an eval response that the client
        // runs to fill the combobox.
        UpdateAttachmentDialog_HtmlTemplateComponent.this.addCommandResponse(jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getEventPath("methodCall_update")) {

      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.update();
      }
    });
    // cancel and remove are reachable only through their method-call event paths registered here.
    // No click handler on a button is registered for them in this method.
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getEventPath("methodCall_cancel")) {

      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    this.addEventHandler(new jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler(this.getEventPath("methodCall_remove")) {

      public void handle() {
        UpdateAttachmentDialog_HtmlTemplateComponent.this.remove();
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer element's id is computed once and registered as the refresh target, so a later
    // HtmlTemplate.refresh replaces this whole dialog element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateAttachmentDlg")});
    setRefreshElementId(id);
    // When the framework decides the template renders hidden, it emits its own placeholder for the
    // id and nothing below runs.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId is given the same labeled-input name used for the refresh id, so the element's id
    // attribute matches the element that refreshes replace.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateAttachmentDlg")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("getFocus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // An empty anchor placed first in the tools strip, with a javascript:void(0) href so
    // activating it does not navigate.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeUpdateAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeUpdateAttachmentDlg")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UpdateAttachmentDialog.Edit_Attachment", builderContext, new Object[]{});
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 100%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The permitted-group selector is emitted only for non-guest users. update applies the same
    // test before reading the group input, so a guest never sends or writes a group.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updAttPermittedGroupLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroupLabel")})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup")}));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UpdateAttachmentDialog.Visible_for_Group", builderContext, new Object[]{});
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Registers the attachment's current permittedGroup as the input's initial value under the
      // posted-parameter name. The returned value is what the combobox shows, and it may be null
      // when no group is set.
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(AssociationSemantics.getToOne(attachment, "permittedGroup")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"), true, new Object[]{}), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updAttPermittedGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup")})));
      builderContext.append("\"");
      // The converted id of the selected group goes into _valueId on the wrapper and into valueId
      // on the inner input, so the client knows the selection without a lookup.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"), new Object[]{})));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null group marks the input with the empty class and shows the localized all-users group
      // name instead, the same label the option list gives its empty-id entry.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? UserGroupImpl.getAllUsersGroupNameInLocale() : new _FunctionTypes._return_P1_E0<String, Entity>() {

        public String invoke(Entity it) {
          // If the group entity has no name, the all-users label is used as the default, so the
          // input never shows a blank for a set group.
          return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newNameLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UpdateAttachmentDialog.New_Name", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The name field's initial value is the attachment's base name from
    // PersistentFileImpl.getBaseName, registered the same way as the group and HTML-escaped on
    // output.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).getBaseName(attachment)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"), true, new Object[]{}), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-south\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteFile")})));
    builderContext.append("\"");
    // The delete button is still rendered for users without DELETE access but is disabled. remove
    // repeats the same check on the server side.
    if (!IssueAttachmentImpl.checkAccess(attachment, Operation.DELETE)) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-button ring-btn ring-btn_danger yt-btn_right\"");
    builderContext.append(" name=\"");
    // The button's name attribute carries the attachment's name property, HTML-escaped, with null
    // as the default when the property is unset.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.<String>get(attachment, "name", String.class, null)));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UpdateAttachmentDialog.Delete_File", builderContext, new Object[]{});
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateFile")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UpdateAttachmentDialog.Update", builderContext, new Object[]{});
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelUpdFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelUpdFile")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    // The cancel label comes from localizedMsg as a string and is escaped before appending, unlike
    // the other labels, which the localizer writes into the builder directly.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  public void showDlg(final jetbrains.exodus.entitystore.Entity issue, final jetbrains.exodus.entitystore.Entity attachment, _FunctionTypes._void_P1_E0<? super jetbrains.exodus.entitystore.Entity> onSave) {
    // The UPDATE permission test is passed as a supplier together with the localized refusal
    // message, and it runs before any field is assigned.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return IssueAttachmentImpl.checkAccess(attachment, Operation.UPDATE);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_can_t_update_this_attachment", new Object[]{}));
    // The fields are stored before the refresh response is queued, so the re-render reads this
    // issue and attachment rather than those of an earlier call.
    this.attachment = attachment;
    this.issue = issue;
    this.onSave = onSave;
    // Responses are queued in order: re-render the template, load it, then make the dialog widget
    // visible.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg", new Object[]{})), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg", new Object[]{})).getWidgetId(), true));
    // The final eval script looks up the newName widget by its global id, focuses it, then selects
    // its text, so typing replaces the current base name.
    this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(UpdateAttachmentDialog_HtmlTemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newName"))));
        builderContext.append("\", [])).focus();");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("$(cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(UpdateAttachmentDialog_HtmlTemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newName"))));
        builderContext.append("\", [])).select();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  public void update() {
    // Permission is checked again at save time because the event can arrive separately from the
    // showDlg call that checked it first.
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return IssueAttachmentImpl.checkAccess(attachment, Operation.UPDATE);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_can_t_update_this_attachment", new Object[]{}));
    // The posted name is trimmed before validation. trim turns null into null, so a missing value
    // and a blank one such as "   " (trimmed to "") both fail the next check.
    String value = trim((String) ControllerOperations.<String>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("newName", new Object[]{})).getWidgetId(), String.class));
    if (value == null || value.length() == 0) {
      // On an empty name the input is highlighted with a localized "required" message and the
      // method returns, so nothing is written and the dialog stays open.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("newName", new Object[]{})), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("newName", new Object[]{})).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UpdateAttachmentDialog_TemplateController.Name_is_required", new Object[]{}), true, true));
      return;
    }
    // A name such as "report/v2.txt" or "a\b.txt" is rejected with a highlight message, since
    // either separator character fails the check.
    if (value.contains("/") || value.contains("\\")) {
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("newName", new Object[]{})), HtmlTextComponent.highlight(this.getWidget(ParameterUtil.getParameterString("newName", new Object[]{})).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("UpdateAttachmentDialog_TemplateController.Name_can_t_contain_symbols_/_or", new Object[]{}), true, true));
      return;
    }
    // The group is written before the name. The group input is read only when the selector was
    // rendered, that is, for a non-guest user.
    if (!((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      DirectedAssociationSemantics.setToOne(attachment, "permittedGroup", (Entity) ControllerOperations.<Entity>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("updAttPermittedGroup", new Object[]{})).getWidgetId(), Entity.class));
    }
    ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(attachment, "PersistentFile")).setBaseName(value, attachment);
    // The dialog is hidden before the callback runs. Any responses the callback queues come after
    // the hide response.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg", new Object[]{})), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg", new Object[]{})).getWidgetId(), false));
    onSave.invoke(attachment);
  }

  public void cancel() {
    // Reverts the current transient session before hiding the dialog, so pending entity changes in
    // that session are dropped instead of saved.
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg", new Object[]{})), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg", new Object[]{})).getWidgetId(), false));
  }

  public void remove() {
    // Without DELETE access the method returns without removing anything or queueing any response,
    // so the dialog stays as it is.
    if (IssueAttachmentImpl.checkAccess(attachment, Operation.DELETE)) {
      // When the template was created with a commentWrapper parameter, removal goes through that
      // wrapper. Otherwise the attachment is removed from the stored issue through
      // IssueImpl.removeAttachment.
      if ((CommentWrapper) this.getTemplateParameters().get("commentWrapper") != null) {
        ((CommentWrapper) this.getTemplateParameters().get("commentWrapper")).removeAttachment(attachment);
      } else {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).removeAttachment(attachment, issue);
      }
      // The parent template is refreshed so its rendering reflects the removal, then this dialog
      // is hidden.
      Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg", new Object[]{})), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("updateAttachmentDlg", new Object[]{})).getWidgetId(), false));
    }
  }

  public String getupdAttPermittedGroupData(String prefix, Integer skip) {
    // Candidate groups come from UserGroupImpl.getSortedGroupsForVisibility for the issue's
    // project. The prefix argument is not passed to this query.
    final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(issue, "project"));
    final boolean remote = false;
    // remote is fixed at false, so from starts at 0, skip is ignored and to equals the full record
    // count. For 7 groups, from is 0, to is 7 and all 7 are emitted.
    final int step = (remote ? 20 : 20);
    // size, to, from and exactSize are mutable wrappers because the anonymous builder below has to
    // both read and update them.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = (remote ? skip : 0);
    // Builds a script that declares an array a of option objects and then calls update(a) on the
    // updAttPermittedGroup widget found by its global id.
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = UserGroupImpl.getAllUsersGroupNameInLocale();
        // When the localized all-users name is non-empty, it is emitted first as an entry with an
        // empty id and empty: true. That entry is how the user picks "no group", which matches the
        // null group shown by renderTemplate.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        // Option text uses the same name lookup as the rendered input, with the all-users label as
        // the fallback for an unnamed group.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {

          public String invoke(Entity it) {
            return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        // Iteration starts after from records and stops after to records or at the end. With from
        // 0 and to equal to the size, it stops only at the end.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // The first flag tracks whether anything has been written yet. A comma goes before each
          // entry except the first, including when the empty entry was already written.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // Each option's id is the entity converted to a string by the typeConvertManager bean,
          // escaped as a JavaScript string literal.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain, size is capped at to. Otherwise the exact size is from plus count (0
        // + 7 = 7 in the example above) and exactSize is set.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id is escaped with JsStringUtil.stringLiteral before it is placed inside the
        // quoted findGlobal argument.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(UpdateAttachmentDialog_HtmlTemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "updAttPermittedGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Null-safe trim used by update: null stays null, and any other string loses leading and
   * trailing whitespace.
   */
  public static String trim(String text) {
    return (text == null) ? null : text.trim();
  }
}
