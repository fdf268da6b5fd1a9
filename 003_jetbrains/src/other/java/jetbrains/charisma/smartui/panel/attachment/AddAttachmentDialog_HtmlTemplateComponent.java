/*
 * Renders and drives a modal dialog that attaches an uploaded file to an issue and can limit the
 * file's visibility to one user group. showDlg checks that the current user may update the issue's
 * attachments, then stores the issue and an onSave callback in the template variables. After that
 * it refreshes and reloads the component, shows the dialog and focuses the group combo box.
 * Choosing a file fires add(), which reads those same variables, creates the attachment, hides the
 * dialog and calls onSave. The combo's Load event and add() both depend on showDlg having stored
 * "issue" first. Each of the three actions runs inside the caller's transaction when one is active
 * and otherwise opens its own.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The dialog state lives only in the template variables "issue" and "onSave", which showDlg writes
 * and the event handlers and add() read back.
 */
public class AddAttachmentDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child-component constructor with explicit parameters and no action controller, so the parent
   * supplies the action context.
   */
  public AddAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level constructor bound to an action controller and given no parent component.
   */
  public AddAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Root constructors fix the template name to "AddAttachmentDialog"; getTemplateComponent uses
   * the parameterless one when no component is currently rendering.
   */
  public AddAttachmentDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "AddAttachmentDialog", templateParameters);
  }

  public AddAttachmentDialog_HtmlTemplateComponent() {
    super(null, null, "AddAttachmentDialog");
  }

  /**
   * Registers one event handler for each client interaction. The file input's change event uploads
   * at once, with no separate submit step, and the other handlers map named method-call events
   * onto the public methods.
   */
  @Override
  protected void initEventHandlers() {
    // Choosing a file in the input immediately calls add(), so the upload starts as soon as the
    // browser sends the change event.
    addEventHandler(new TemplateEventHandler(getWidget("fileUpload").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AddAttachmentDialog_HtmlTemplateComponent.this.add();
      }
    }));
    // When the client combo box asks for its options, this handler answers with a script that
    // replaces the option list instead of rendering HTML on the server.
    addEventHandler(new TemplateEventHandler(getWidget("filePermittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Groups come from the project of the issue held in the template variables, so showDlg
        // must have run first; the ordering is whatever getSortedGroupsForVisibility returns.
        final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.<Entity>getToOne((Entity)AddAttachmentDialog_HtmlTemplateComponent.this.getTemplateVariables().get("issue"), "project"));
        // Builds a JavaScript eval response. For a project with groups A and B the script is
        // roughly cr.findGlobal("<comboId>", []).update([{text: "All Users", id: "", empty: true,
        // styleClass: "empty"},{text: "A", id: "<idA>", empty: false, styleClass: ""},{text: "B",
        // id: "<idB>", empty: false, styleClass: ""}]);
        AddAttachmentDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // The combo's widget id is escaped as a string literal so that it can be embedded
            // safely inside the double-quoted script string.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("filePermittedGroup").getWidgetId()));
            builderContext.append("\", []).update([");
            // The leading entry has an empty id and the flag empty: true; it stands for "no group
            // restriction", matching the null selection that renderTemplate shows as "All Users".
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("All Users"));
            builderContext.append("\", id: \"");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            // the "All Users" entry always comes first, so every group entry is preceded by a comma
            boolean first = false;
            // Label renderer for each group option: it reads the group's "name" property and
            // passes "All Users" as the fallback argument, the same renderer used for the
            // server-rendered combo value.
            final _FunctionTypes._return_P1_E0<? extends String,? super Entity> renderer = new _FunctionTypes._return_P1_E0<String,Entity>() {
              public String invoke(Entity it) {
                return PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
              }
            };
            for (Entity r : Sequence.fromIterable(records)) {
              if (!first) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // Option ids use the shared typeConvertManager entity-to-string conversion, which
              // matches the _valueId and valueId written in renderTemplate, so the client can
              // match the current selection to an option.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"");
              builderContext.append("\"}");
            }
            // Closes the update call; an empty group list still yields a valid script containing
            // only the "All Users" entry.
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, AddAttachmentDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Server-side method-call event: the issue and the save callback arrive as event parameters
    // and are passed straight to showDlg.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      @Override
      public void handle() {
        AddAttachmentDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param__issue", Entity.class), ControllerOperations.getEventParameter("__param__onSave", _FunctionTypes._void_P1_E0.class));
      }
    });
    // Explicit add event, running the same code path as the file input's change event.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_add")) {
      @Override
      public void handle() {
        AddAttachmentDialog_HtmlTemplateComponent.this.add();
      }
    });
    // Cancel event; cancel() discards pending session changes and hides the dialog.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        AddAttachmentDialog_HtmlTemplateComponent.this.cancel();
      }
    });

  }

  @Override
  protected void createExecutor(){
    // Sets the executor that showDlg, add and cancel use to open, start and close a transaction
    // when the calling thread's session is not the executor's own.
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the whole dialog markup. Every element that the server later addresses gets a cn
   * reference path and an id derived from its labeled input name, so later responses can target it
   * by widget id.
   */
  @SuppressWarnings({"unchecked"})
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The root id comes from the "id" parameter when it is given, otherwise from the labeled name
    // "addAttachmentDlg"; registering it as the refresh element lets HtmlTemplate.refresh in
    // showDlg replace exactly this block.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAttachmentDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, the method returns before writing any dialog markup.
    if (tryRenderHidden(rootMap, builderContext, id)) return;
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addAttachmentDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 23.5em\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Anchor with an empty body, styled as the dialog's focus target, followed by the close
    // anchor; both are ordinary links with a no-op href, so clicks are left to client-side
    // handling.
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
    // Title: a draft issue shows "New Issue" instead of an id, and a saved issue shows its id, for
    // example Add File to 'PRJ-12' for an issue whose id is PRJ-12; the value is HTML-escaped.
    builderContext.append("Add File to &#39;<b>");
    builderContext.append(HtmlStringUtil.html(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"), "Issue")).isDraft((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue")) ? "New Issue" : ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"), "Issue")).getId((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("issue"))));
    builderContext.append("</b>&#39;");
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
    // Placeholder div with the text "Uploading...", written with display: none; nothing in this
    // class makes it visible.
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("uploadingDiv"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("uploadingDiv"))));
    builderContext.append("\"");
    builderContext.append(" style=\"text-align: center;display: none\"");
    builderContext.append(">Uploading...</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Wraps the file input and, for signed-in users, the group picker.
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
    // Guests get no group picker at all, only the file input; in that case no filePermittedGroup
    // input is rendered for add() to read.
    if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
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
      // The label's for attribute uses the same id rule as the combo below: the "id" parameter if
      // present, otherwise the labeled input name.
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroup")));
      builderContext.append("\">Visible for Group</label>");
      builderContext.appendNewLine();
      // Registers the combo as an input and reads back its current entity value; with no submitted
      // value this is null and the picker shows the "All Users" default.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroup")), false);
      builderContext.appendIndent();
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filePermittedGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroup"))));
      builderContext.append("\" _valueId=\"");
      // _valueId holds the converted id of the current selection, in the same format as the option
      // ids sent by the Load event handler.
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filePermittedGroup"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null selection adds the "empty" CSS class, matching the styleClass of the "All Users"
      // option in the client script.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // Display text is "All Users" for null; otherwise it is the group's name, read through the
      // same renderer and fallback used for the option list.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "All Users" : (new _FunctionTypes._return_P1_E0<String,Entity>() {
        public String invoke(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }
      }).invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(value)));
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
    builderContext.append("\">File</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Plain file input; its name and id follow the labeled-input rule, so add() can fetch the
    // uploaded item by this widget's id.
    builderContext.append("<input type=\"file\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload"))));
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
    // Registers the file input so the submitted upload can be read back as a labeled input value;
    // the returned value is not needed during rendering.
    builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload")), false);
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Bottom button bar holding only Cancel; this method does not bind the button to cancel().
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
    builderContext.append(">Cancel</button>");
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
   * Nothing to bind: add() reads its inputs directly through getLabeledInputValue.
   */
  @Override
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog for an issue. The access check runs before anything is stored, so a denied
   * user never gets the issue or callback saved into the template variables.
   */
  public void showDlg(final Entity issue, final _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    // Reuses the thread's current session when it is the executor's own session; otherwise prolog
    // opens one and useExec records that this call owns it and must start, handle errors for and
    // close it.
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Fails with the message "You can't add attachment to this issue." unless the issue allows
      // OPERATION UPDATE_ATTACHMENT for the current user; the check runs inside the transaction
      // opened above.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.UPDATE_ATTACHMENT, issue);
        }
      }, "You can't add attachment to this issue.");
      // These two variables are the only state shared with add() and the group Load handler; a
      // later showDlg call overwrites them.
      getTemplateVariables().put("issue", issue);
      getTemplateVariables().put("onSave", onSave);
      // Refresh re-renders the markup so the title shows the new issue, and load follows it; the
      // dialog is made visible only after both are queued.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      // Queues a client command that makes the addAttachmentDlg widget visible.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addAttachmentDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("addAttachmentDlg")).getWidgetId(), true));
      // Puts focus on the group combo; for guests this combo was not rendered.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("filePermittedGroup")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("filePermittedGroup")).getWidgetId()));
    } catch (Throwable ex) {
      // With its own transaction, the executor handles the error and DoNothingException ends the
      // request quietly; inside an inherited transaction, runtime exceptions pass through
      // unchanged and checked ones are wrapped, so the outer owner deals with them.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      // Only the call that opened the session closes it, so an inherited transaction stays open
      // for its owner.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Uploads the chosen file as an attachment of the stored issue. Access is checked again because
   * the method can be reached by events other than showDlg.
   */
  public void add() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Same access rule as showDlg, applied to the issue stored in the template variables; a null
      // issue there means showDlg was never called.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
        public Boolean invoke() {
          return ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)AddAttachmentDialog_HtmlTemplateComponent.this.getTemplateVariables().get("issue"), "Issue")).isAccessible(OperationImpl.UPDATE_ATTACHMENT, (Entity)AddAttachmentDialog_HtmlTemplateComponent.this.getTemplateVariables().get("issue"));
        }
      }, "You can't add attachment to this issue.");
      // Reads the uploaded item from the file input; when no file was sent the method does
      // nothing, and the dialog stays open with onSave not called.
      DiskFileItem file = ControllerOperations.<DiskFileItem>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("fileUpload")).getWidgetId(), DiskFileItem.class);
      if (file != null) {
        // Builds the attachment from the upload, passing null as the second argument, and adds it
        // to the issue in the current transaction.
        Entity newAttachment = IssueAttachmentImpl.constructor(file, null);
        ((IssueImpl) DnqUtils.getPersistentClassInstance((Entity)getTemplateVariables().get("issue"), "Issue")).addAttachment(newAttachment, (Entity)getTemplateVariables().get("issue"));
        // The selected group is applied only when it is not null and its allUsersGroup flag is
        // false, so both "All Users" choices leave the attachment without a permittedGroup.
        Entity group = ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("filePermittedGroup")).getWidgetId(), Entity.class);
        if (!(EntityOperations.equals(group, null)) && !(PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
          DirectedAssociationSemantics.setToOne(newAttachment, "permittedGroup", group);
        }
        // Hides the dialog first and then calls onSave with the issue, so the caller's callback
        // runs after the attachment is linked and inside the same transaction.
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addAttachmentDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("addAttachmentDlg")).getWidgetId(), false));
        ((_FunctionTypes._void_P1_E0) getTemplateVariables().get("onSave")).invoke((Entity)getTemplateVariables().get("issue"));
      }
    } catch (Throwable ex) {
      // Same error rule as showDlg: an owned transaction reports through the executor and stops
      // with DoNothingException, and an inherited one rethrows.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Closes the dialog without saving, using the same session-reuse rule as showDlg and add.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if ((tran != null) && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      // Calls intermediateAbort on the current transient session before hiding the dialog, so the
      // abort applies to the transaction opened or inherited above.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // Queues a client command that hides the addAttachmentDlg widget.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("addAttachmentDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("addAttachmentDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      } else if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory for template rendering. While a parent is rendering, it reuses the parent's existing
   * child with the same template name, which keeps the template variables stored by showDlg across
   * re-renders, and creates a new child only when none exists.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null)
        templateComponent = new AddAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
    } else {
      // With no component rendering, a root instance named "AddAttachmentDialog" is created, and
      // the templateName argument is not used.
      templateComponent = new AddAttachmentDialog_HtmlTemplateComponent();
    }
    // Parameters are replaced on every call, whether the component was reused or newly created.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
