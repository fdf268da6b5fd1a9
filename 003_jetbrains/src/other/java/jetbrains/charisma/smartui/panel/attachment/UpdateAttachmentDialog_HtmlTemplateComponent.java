/*
 * Renders and drives an "Edit Attachment" dialog that renames an issue attachment, changes which
 * user group may see it, or deletes it. showDlg must run first: it checks update access, stores
 * the attachment, the issue and a save callback as the template variables "a", "issue" and
 * "onSave", then queues a refresh, a load, a show and a focus of the dialog. renderTemplate, the
 * event handlers, update and remove all read those variables back. Clicks on the Update and Delete
 * File buttons, and the "methodCall_" event paths, are routed in initEventHandlers to the action
 * methods. The group combobox's Load event answers with a JavaScript snippet that fills its option
 * list. Each action method runs inside the component's transaction executor and opens its own
 * transaction only when the thread has none bound to that executor.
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
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * No fields are declared; all dialog state lives in the inherited template variable map under "a",
 * "issue" and "onSave".
 */
public class UpdateAttachmentDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors only forward to TemplateComponent, passing null where an overload has no
   * controller or no parent.
   */
  public UpdateAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public UpdateAttachmentDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public UpdateAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public UpdateAttachmentDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name, the template name defaults to "UpdateAttachmentDialog", which is also what
   * getTemplateComponent gets when it builds a root instance with the no-argument constructor.
   */
  public UpdateAttachmentDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "UpdateAttachmentDialog", templateParameters);
  }

  public UpdateAttachmentDialog_HtmlTemplateComponent() {
    super(null, null, "UpdateAttachmentDialog");
  }

  /**
   * Widget events are matched by the event name each widget reports for "click" or "Load". Remote
   * method calls are matched by the event paths "methodCall_showDlg", "methodCall_update",
   * "methodCall_cancel" and "methodCall_remove".
   */
  protected void initEventHandlers() {
    // A click on the Update button runs the same update() that the methodCall_update path reaches.
    addEventHandler(new TemplateEventHandler(getWidget("updateFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        update();
      }

    }));
    // A Delete File click runs remove(). The added Boolean function repeats the DELETE access test
    // that renderTemplate uses to disable this button and that remove() enforces again.
    addEventHandler(new TemplateEventHandler(getWidget("deleteFile").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        remove();
      }

    }, new _FunctionTypes._return_P0_E0<Boolean>() {

      public Boolean invoke() {
        return IssueAttachmentImpl.class.cast(jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(Entity.class.cast(getTemplateVariables().get("a")), "IssueAttachment")).isAccessible(OperationImpl.DELETE, Entity.class.cast(getTemplateVariables().get("a")));
      }

    }));
    // Answers the group combobox's Load event by queueing a JavaScript eval response that replaces
    // the combobox options with the project's groups.
    addEventHandler(new TemplateEventHandler(getWidget("updAttPermittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // Groups come from the project of the stored issue, so "issue" must already have been set
        // by showDlg.
        Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.<Entity>getToOne(Entity.class.cast(getTemplateVariables().get("issue")), "project"));
        // The script has the form cr.findGlobal("<widget id>", []).update([{text: "All Users", id:
        // "", empty: true, styleClass: "empty"},{text: "<group name>", id: "<converted id>",
        // empty: false, styleClass: ""},...]); with one entry per group after the fixed first
        // entry.
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("cr.findGlobal(\"");
            // Every inserted value passes through stringLiteral before it is placed between the
            // double quotes of the script; the names and ids below are treated the same way.
            builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("updAttPermittedGroup").getWidgetId()));
            builderContext.append("\", []).update([");
            builderContext.append("{text: \"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral("All Users"));
            // This leading entry has an empty id and empty: true and stands for no group, matching
            // the "All Users" text the form shows when permittedGroup is null.
            builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
            // first starts false, so the comma branch runs for every group and separates it from
            // the entry before it. Example: groups A and B produce "All Users",A,B with two
            // commas.
            boolean first = false;
            _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {

              public String invoke(Entity it) {
                // The option text is the group's "name" property, read with "All Users" passed as
                // the default value argument.
                return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
              }

            };
            for (Entity r : Sequence.fromIterable(records)) {
              if (!(first)) {
                builderContext.append(",");
              } else {
                first = false;
              }
              builderContext.append("{text: \"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(renderer.invoke(r)));
              builderContext.append("\", id: \"");
              // The option id is the entity converted by the shared typeConvertManager bean, the
              // same conversion renderTemplate uses for the combobox's _valueId and valueId, so
              // the current group lines up with its option.
              builderContext.append(BaseHtmlStringUtil.stringLiteral(TypeConvertManager.class.cast(ServiceLocator.getBean("typeConvertManager")).toString(r)));
              builderContext.append("\", empty: false, styleClass: \"\"}");
            }
            builderContext.append("]);");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }, false, UpdateAttachmentDialog_HtmlTemplateComponent.this)));
      }

    }));
    // Remote callers pass the issue, the attachment and the save callback as the event parameters
    // "__param__issue", "__param__a" and "__param__onSave".
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {

      @Override
      public void handle() {
        showDlg(ControllerOperations.getEventParameter("__param__issue", Entity.class), ControllerOperations.getEventParameter("__param__a", Entity.class), ControllerOperations.getEventParameter("__param__onSave", _FunctionTypes._void_P1_E0.class));
      }

    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_update")) {

      @Override
      public void handle() {
        update();
      }

    });
    // cancel has no widget handler registered in this class; this event path is the only route to
    // it here.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {

      @Override
      public void handle() {
        cancel();
      }

    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_remove")) {

      @Override
      public void handle() {
        remove();
      }

    });
  }

  /**
   * Supplies the executor that showDlg, update, cancel and remove consult to decide whether to
   * open their own transaction.
   */
  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  /**
   * Writes the dialog markup: a tools bar with focus and close links, the title, a body with the
   * optional group combobox and the name field, and a footer with Delete File, Update and Cancel
   * buttons. It reads the template variable "a", so it relies on showDlg having stored the
   * attachment.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id is also registered as the refresh element; if tryRenderHidden returns
    // true, none of the dialog markup below is written.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateAttachmentDlg")});
    setRefreshElementId(id);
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
    // The cn attribute carries the widget's ref path and the id carries its full labeled input
    // name; every named widget below follows this pattern.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateAttachmentDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 400px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // increaseIndent and decreaseIndent only affect the indentation of the emitted HTML, not its
    // structure.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeUpdateAttachmentDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeUpdateAttachmentDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    // The &nbsp; entity is split over two appends but reaches the output as one piece.
    builderContext.append(" href=\"javascript:void(0)\">&");
    builderContext.append("nbsp;</a>");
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
    builderContext.append("Edit Attachment");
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
    // Only non-guest users get the group selector; guests see just the name field.
    if (!(UserImpl.class.cast(jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident()))) {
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
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroupLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup")}));
      builderContext.append("\">Visible for Group");
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Registers the attachment's current permittedGroup as the combobox's input value under its
      // labeled name. The returned value drives the markup below, and null stands for no group.
      Entity value = builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<Entity>(AssociationSemantics.<Entity>getToOne(Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("a")), "permittedGroup")), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup")), false);
      builderContext.appendIndent();
      builderContext.append("<div cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updAttPermittedGroup"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"))));
      builderContext.append("\" _valueId=\"");
      // _valueId and valueId both carry the converted id of value, built with the same converter
      // as the option ids in the Load handler.
      builderContext.append(HtmlStringUtil.html(TypeConvertManager.class.cast(ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\" class=\"combobox\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updAttPermittedGroup"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null value gives the input the class "empty" and the text "All Users". Otherwise the
      // group's name is shown; for example, a group named Developers shows "Developers".
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "All Users" : new _FunctionTypes._return_P1_E0<String, Entity>() {

        public String invoke(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
        }

      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConvertManager.class.cast(ServiceLocator.getBean("typeConvertManager")).toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<a class=\"arrow\">&");
      builderContext.append("nbsp;</a>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("fileUploadLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUploadLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("fileUpload")}));
    builderContext.append("\">New Name");
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Prefills the name field with the attachment's base name, registered as the "newName" input
    // value that update() later reads and validates.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(PersistentFileImpl.class.cast(jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("a")), "PersistentFile")).getBaseName(Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("a")))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newName")), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("");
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteFile"))));
    builderContext.append("\"");
    // Delete File is disabled unless the current user has DELETE access on the attachment.
    // remove() checks the same access again, because methodCall_remove reaches it without this
    // button.
    if (!(IssueAttachmentImpl.class.cast(jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("a")), "IssueAttachment")).isAccessible(OperationImpl.DELETE, Entity.class.cast(builderContext.getCurrentTemplateComponent().getTemplateVariables().get("a"))))) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(" style=\"float: left\"");
    builderContext.append(">Delete File");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("updateFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("updateFile"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button jt-button-default\"");
    builderContext.append(">Update");
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelUpdFile"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelUpdFile"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">Cancel");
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

  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Opens the dialog for attachment a of issue; onSave is called with the attachment after a
   * successful update. It must run before update or remove, which read these values back.
   */
  public void showDlg(final Entity issue, final Entity a, final _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // A transaction is opened through the executor only when the thread has no session or has one
    // that is not the executor's. Otherwise the work joins the caller's session, useExec stays
    // false, and start, handleException and epilog are skipped.
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) exec.start();
      // The UPDATE_ATTACHMENT check comes before the variables are stored and the dialog is shown;
      // the string is the refusal message.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

        public Boolean invoke() {
          return IssueAttachmentImpl.checkAccess(a, OperationImpl.UPDATE_ATTACHMENT);
        }

      }, "You can't update this attachment.");
      // These are stored before the refresh is queued, so the re-render sees the new attachment
      // and issue.
      getTemplateVariables().put("a", a);
      getTemplateVariables().put("issue", issue);
      getTemplateVariables().put("onSave", onSave);
      // Queues, in order, a refresh and a load of this template, then makes the dialog visible and
      // focuses the group combobox.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), true));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("updAttPermittedGroup")), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("updAttPermittedGroup")).getWidgetId()));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog closes only a transaction that this call opened, including after the early returns
      // in update.
      if (useExec) exec.epilog(tran);
    }
  }

  /**
   * Saves the dialog. It checks access, validates the new name from the form, writes
   * permittedGroup and the base name, hides the dialog and calls the stored onSave with the
   * attachment.
   */
  public void update() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) exec.start();
      // Access is checked again on every update call, not only in showDlg, because
      // methodCall_update can reach this method directly.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

        public Boolean invoke() {
          return IssueAttachmentImpl.checkAccess(Entity.class.cast(getTemplateVariables().get("a")), OperationImpl.UPDATE_ATTACHMENT);
        }

      }, "You can't update this attachment.");
      // The name is trimmed before the checks, so "  notes.txt " becomes "notes.txt". A null or
      // blank input becomes empty or stays null and is rejected below.
      String value = StringUtils.trim(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), String.class));
      // An empty name highlights the field with "Name is required" and returns with nothing
      // changed, leaving the dialog open.
      if (StringUtils.isEmpty(value)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("newName")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), "Name is required", true, true));
        return;
      }
      // Names with a slash or backslash are refused the same way, for example "a/b.txt" or
      // "a\b.txt", so the stored base name never holds either separator.
      if (value.contains("/") || value.contains("\\")) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("newName")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("newName")).getWidgetId(), "Name can't contain symbols \"/\" or \"\\\"", true, true));
        return;
      }
      // The group and the name are written only after the name has passed both checks; the group
      // value comes from the combobox's labeled input.
      DirectedAssociationSemantics.<Entity>setToOne(Entity.class.cast(getTemplateVariables().get("a")), "permittedGroup", ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("updAttPermittedGroup")).getWidgetId(), Entity.class));
      PersistentFileImpl.class.cast(jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(Entity.class.cast(getTemplateVariables().get("a")), "PersistentFile")).setBaseName(value, Entity.class.cast(getTemplateVariables().get("a")));
      // Hides the dialog, then calls the onSave callback stored by showDlg with the attachment.
      // The cast and invoke run unconditionally, so "onSave" must be non-null.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
      ((_FunctionTypes._void_P1_E0) getTemplateVariables().get("onSave")).invoke(Entity.class.cast(getTemplateVariables().get("a")));
    } catch (Throwable ex) {
      // Same failure handling as showDlg: with its own transaction it reports and throws
      // DoNothingException, and in a joined transaction it rethrows.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) exec.epilog(tran);
    }
  }

  /**
   * Drops uncommitted changes with intermediateAbort on the current transient session and hides
   * the dialog; the attachment is not otherwise touched.
   */
  public void cancel() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) exec.start();
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) exec.epilog(tran);
    }
  }

  /**
   * Deletes the attachment from the stored issue after a DELETE access check, commits at once,
   * refreshes the parent template and hides the dialog.
   */
  public void remove() {
    ITransactionExecutor exec = executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if (tran == null || tran != exec.getSession()) {
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if (useExec) exec.start();
      // This uses isAccessible with DELETE on the attachment, unlike the UPDATE_ATTACHMENT check
      // in showDlg and update.
      UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {

        public Boolean invoke() {
          return IssueAttachmentImpl.class.cast(jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(Entity.class.cast(getTemplateVariables().get("a")), "IssueAttachment")).isAccessible(OperationImpl.DELETE, Entity.class.cast(getTemplateVariables().get("a")));
        }

      }, "You can't delete this attachment.");
      // removeAttachment is called on the issue's persistent class with both the attachment and
      // the issue entity.
      IssueImpl.class.cast(jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(Entity.class.cast(getTemplateVariables().get("issue")), "Issue")).removeAttachment(Entity.class.cast(getTemplateVariables().get("a")), Entity.class.cast(getTemplateVariables().get("issue")));
      // intermediateCommit writes the removal before the parent refresh is queued.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // The parent template is refreshed rather than this dialog.
      Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("updateAttachmentDlg")).getWidgetId(), false));
    } catch (Throwable ex) {
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) exec.epilog(tran);
    }
  }

  /**
   * Returns the component for templateName under the component currently rendering. An old child
   * of that name is reused if present, otherwise a new child is created; with no current
   * component, a root instance named "UpdateAttachmentDialog" is built. The parameters are
   * replaced in every case.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent templateComponent;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new UpdateAttachmentDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }

}
