/*
 * Renders and runs a modal dialog that attaches uploaded files to an issue or to a comment draft.
 * showDlg checks permission and stores the issue, the draft wrapper and a callback in fields. It
 * then queues refresh, load, show and focus responses, and renderTemplate reads those fields to
 * build the markup. The file input's change event and the add method-call event both run add,
 * which turns each uploaded file into an attachment, optionally limits it to a chosen group, hides
 * the dialog and calls the callback. The group combobox gets its options from
 * getfilePermittedGroupData as an evaluated script, and cancel reverts the transient session and
 * hides the dialog.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.maintenance.MaintenanceUtil;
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
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.runtime.util.UserAgentUtil;
import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AddAttachmentDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Target issue, set by showDlg. renderTemplate reads it for the title, add reads it for the
   * access check and for attaching, and the group loader reads its project, so showDlg has to run
   * before any of them.
   */
  private Entity issue;
  /**
   * When non-null, new attachments go to this comment draft instead of straight onto the issue,
   * and the access-check error message speaks of a comment rather than the issue.
   */
  private CommentWrapper draftWrapper;
  /**
   * Callback that add invokes with the issue once at least one uploaded file has been attached.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;

  /**
   * The constructors only forward to TemplateComponent, passing null for an absent action
   * controller or parent. The two that take no template name use "AddAttachmentDialog".
   */
  public AddAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddAttachmentDialog", templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent() {
    super(null, null, "AddAttachmentDialog");
  }

  /**
   * Four handlers are registered. Two of them route to add, so choosing files in the file input
   * uploads them at once. One feeds the group combobox, and one routes to cancel.
   */
  protected void initEventHandlers() {
    // The change event on the file input calls add directly; the south panel renders no separate
    // submit button.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("fileUpload").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        add();
      }
    }));
    // Lazy loading for the group combobox: the event's prefix and skip parameters are passed to
    // getfilePermittedGroupData, and the script it returns is sent back as an eval response for
    // the browser to run.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("filePermittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getfilePermittedGroupData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Explicit method-call paths let client code invoke add or cancel by name, alongside the
    // widget events above.
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_add")) {
      public void handle() {
        AddAttachmentDialog_HtmlTemplateComponent.this.add();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {
        AddAttachmentDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Writes the dialog markup through the builder context: a tool row with focus and close links, a
   * title, a body with an uploading placeholder and the file-selection fields, and a south panel
   * with the cancel button. Each named element gets a cn ref path, the template parameter
   * attributes and an HTML-escaped id checked through checkId.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from an "id" template parameter, falling back to the labeled input name
    // of addAttachmentDlg. It is registered as the refresh target so that HtmlTemplate.refresh in
    // showDlg replaces this element.
    final String templateComponentId = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAttachmentDlg"));
    setRefreshElementId(templateComponentId);
    // When tryRenderHidden reports that it handled the render, nothing else is appended for this
    // call.
    if (tryRenderHidden(rootMap, builderContext, templateComponentId)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAttachmentDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel attach-dlg jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // Every increaseIndent here is matched by a decreaseIndent before the closing tag, so the
    // builder's indentation stays balanced across nested divs.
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeAddAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeAddAttachmentDlg"))));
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
    // Draft issues get a title without an id. Otherwise the issue id is HTML-escaped and
    // substituted into the localized message before it is appended.
    if ((((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue"))).isDraft(issue)) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddAttachmentDialog.Add_File_to_New_Issue", builderContext);
    }
    else {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddAttachmentDialog.Add_File_to_{issue_id}", builderContext, HtmlStringUtil.html(((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)));
    }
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
    // The uploading block holding the progress icon and localized text starts with the hidden
    // class; fileSelectionDiv below is rendered visible.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadingDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadingDiv"))));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" class=\"progress-icon\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddAttachmentDialog.Uploading", builderContext);
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileSelectionDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileSelectionDiv"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The visibility-group selector is emitted only for a user who is not a guest; guests see only
    // the file input and the size hint.
    if (!(((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filePermittedGroupLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroupLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute takes the plain "id" parameter string for filePermittedGroup,
      // unlike the element ids, which go through checkId and HTML escaping.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroup")));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddAttachmentDialog.Visible_for_Group", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Registers the combobox input with a null default and reads back the currently selected
      // group entity. It is null when nothing is chosen, and that null drives the empty styling
      // and text below.
      final Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroup"), true), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filePermittedGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroup"))));
      builderContext.append("\"");
      // The selected group's converted string is written both as _valueId on the wrapper div and
      // as valueId on the inner input. With no selection both hold the converted form of null.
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroup"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null selection gives the input the "empty" class and shows the localized all-users group
      // name as its text.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ?
        UserGroupImpl.getAllUsersGroupNameInLocale()
      :
        new _FunctionTypes._return_P1_E0<String, Entity>() {
          // For a selected group the shown text is its name attribute, falling back to the
          // all-users name when the name is unset.
          public String invoke(Entity it) {
            return PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        }.
          invoke(value)
      ));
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
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileUploadLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUploadLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddAttachmentDialog.File", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // IE gets a single-file input, other browsers allow selecting several files
    if (UserAgentUtil.getUserBrowser() == UserBrowser.INTERNET_EXPLORER) {
      builderContext.appendIndent();
      builderContext.append("<input type=\"file\"");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileUpload"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-fileinput\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      // This branch and the multiple-file branch below both register the fileUpload input with a
      // null default. They differ only in the multiple attribute.
      builderContext.getCurrentTemplateComponent().<Object>registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload"), true), false);
    }
    else {
      builderContext.appendIndent();
      builderContext.append("<input multiple=\"\" type=\"file\"");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileUpload"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input jt-fileinput\"");
      builderContext.append("/>");
      builderContext.appendNewLine();
      builderContext.getCurrentTemplateComponent().<Object>registerInputValue(null, ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload"), true), false);
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("AddAttachmentDialog.Maximum_file_size_{0}", builderContext, HtmlStringUtil.html(MaintenanceUtil.formatFileSizeNoParenthesis(PrimitiveAssociationSemantics.get(((Entity)ServiceLocator.getBean("applicationMetaData")), "maxUploadFileSize", Long.class, null).longValue())));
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The south area holds only the Cancel button, whose label is localized under General.Cancel
    // and HTML-escaped.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelFile"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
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

  /**
   * Runs the permission check first and assigns the fields only afterwards. The issue parameter is
   * final because the anonymous predicate captures it.
   */
  public void showDlg(final Entity issue, CommentWrapper draftWrapper, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    // Both branches check IssueAttachmentImpl.canCreateAttachment against the same issue and
    // differ only in the localized error message passed to checkAccess.
    if (draftWrapper != null) {
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return IssueAttachmentImpl.canCreateAttachment(issue);
        }
      }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_can_t_add_attachment_to_a_comment"));
    }
    else {
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return IssueAttachmentImpl.canCreateAttachment(issue);
        }
      }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_can_t_add_attachment_to_this_issue"));
    }
    this.issue = issue;
    this.draftWrapper = draftWrapper;
    this.onSave = onSave;
    // The order matters: refresh re-renders the template with the newly stored fields, load
    // follows, and only then is the dialog made visible. Focus then moves to the group combobox.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("addAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("addAttachmentDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("filePermittedGroup")), HtmlComboBoxComponent.focus(this.getWidget(ParameterUtil.getParameterString("filePermittedGroup")).getWidgetId()));
  }

  /**
   * Rechecks access against the stored issue, because add runs in a later request triggered by the
   * file input, not inside showDlg.
   */
  public void add() {
    if (draftWrapper != null) {
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return IssueAttachmentImpl.canCreateAttachment(issue);
        }
      }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_can_t_add_attachment_to_a_comment"));
    }
    else {
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return IssueAttachmentImpl.canCreateAttachment(issue);
        }
      }, ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("Errors.You_can_t_add_attachment_to_this_issue"));
    }
    // File items come from the current upload request. When there are none, nothing is created,
    // the dialog stays open and onSave is not called.
    Iterable<DiskFileItem> files = FileUploadRequestProcessor.getFileItems();
    if (Sequence.fromIterable(files).isNotEmpty()) {
      for (DiskFileItem f : Sequence.fromIterable(files)) {
        // Each DiskFileItem becomes one attachment entity. It is attached to the comment draft
        // when a draft wrapper was given, and to the issue otherwise.
        Entity newAttachment = IssueAttachmentImpl.constructor(f);
        if (draftWrapper != null) {
          draftWrapper.addAttachment(newAttachment);
        }
        else {
          ((IssueImpl)DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(newAttachment, issue);
        }
        // The selected group is read from the combobox's labeled input on every pass, so every
        // file from one upload gets the same group.
        final Entity group = ControllerOperations.<Entity>getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("filePermittedGroup")).getWidgetId(), Entity.class);
        // A group restriction is set only for a real, non-all-users group. For example, with two
        // files and a group named Developers selected, both attachments get permittedGroup
        // Developers. With the all-users entry or no selection, neither gets one. A non-null group
        // must have allUsersGroup set, since the null default is unboxed.
        if (!(EntityOperations.equals(group, null)) && !(PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null).booleanValue())) {
          DirectedAssociationSemantics.setToOne(newAttachment, "permittedGroup", group);
        }
      }
      // The dialog is hidden before onSave runs. onSave must have been supplied to showDlg,
      // because it is invoked without a null check.
      Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("addAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("addAttachmentDlg")).getWidgetId(), false));
      onSave.invoke(issue);
    }
  }

  /**
   * Reverts the current transient session, discarding its uncommitted changes, and then hides the
   * dialog. The stored issue, draft wrapper and callback stay as they were.
   */
  public void cancel() {
    DnqUtils.getCurrentTransientSession().revert();
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("addAttachmentDlg")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("addAttachmentDlg")).getWidgetId(), false));
  }

  /**
   * Reads the system property jetbrains.webr.maxUploadFileSize as a Long. When the property is
   * absent or not a valid number, it returns 10 * 1024 * 1024 = 10485760 bytes. This is separate
   * from the limit shown in the dialog, which comes from application metadata.
   */
  public Long getMaximumFileSize() {
    return Long.getLong("jetbrains.webr.maxUploadFileSize", (long)(10 * 1024 * 1024));
  }

  /**
   * Builds a JavaScript snippet that fills the group combobox. The groups are the visibility
   * groups for the issue's project, in the order getSortedGroupsForVisibility returns. The window
   * starts at from = 0 and is as wide as the whole result, so every group is emitted.
   */
  public String getfilePermittedGroupData(String prefix, Integer skip) {
    final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToOne(issue, "project"));
    final boolean remote = false;
    final int step = 20;
    // Mutable holders are used because the anonymous builder closure below must read and update
    // these counters.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    {
      size.value = QueryOperations.getSize(records);
      {
        to.value = size.value;
        from.value = 0;
      }
    }
    // ContentBuilder runs the closure against a builder context, with this component passed in,
    // and returns the text it produced.
    String data = ContentBuilder.<TBuilderContext>toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // The script declares an array a of option objects, each with text, id and empty fields,
        // and then hands a to the client-side combobox.
        builderContext.append("var a = [");
        boolean first = true;
        final String emptyValue = UserGroupImpl.getAllUsersGroupNameInLocale();
        // The all-users group comes first as an option with an empty id, empty set to true and the
        // "empty" style class, but only when its localized name is non-empty. Otherwise the first
        // real group opens the array.
        if ((emptyValue != null) && (emptyValue.length() > 0)) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity it) {
            return PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        int count = 0;
        // Iteration starts after skipping from records, which is zero here, and stops after to
        // items or when the records run out.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // The first flag puts commas only between entries. For example, a non-empty all-users
          // name and three groups give four objects separated by three commas.
          if (!(first)) {
            builderContext.append(",");
          }
          else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The option id is the group's string form from the typeConvertManager bean. The text
          // and the id both pass through JsStringUtil.stringLiteral so they can sit inside
          // double-quoted JavaScript strings.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // Records left over mean the window was full, so size is capped at to. Otherwise size
        // becomes the number actually emitted. For example, with from 0 and three groups, count
        // reaches 3, size becomes 0 + 3 = 3, and exactSize is set.
        if (iter.hasNext()) {
          size.value = to.value;
        }
        else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The client combobox is found by the widget id of filePermittedGroup under the builder's
        // current template component, with an empty array as the second argument, and update(a)
        // replaces its options.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "filePermittedGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
