/*
 * Renders a modal dialog for editing a mail rule and handles the dialog's server-side events. The
 * dialog has four tabs: main, filter, reporter and postprocessing. Most inputs are bound through
 * BoundValue populators to a shared MailRuleDTO, and the reporter users are bound to two fields of
 * this component. showDlg must run first: it creates the DTO, stores the save callback, and loads
 * and shows the dialog. Change, click and Load handlers answer the client with JavaScript eval
 * responses, refreshes of the two child components ("earr" and "maintainerInfo"), or combobox
 * option lists built by the get*Data methods. save turns the DTO into a rule entity, attaches the
 * chosen reporter policy and passes the entity to the callback; cancel only hides and unloads the
 * dialog.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.YouTrackInit;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.persistent.AutoCreateUserPolicyImpl;
import jetbrains.youtrack.mailbox.persistent.DefaultUserPolicyImpl;
import jetbrains.youtrack.mailbox.persistent.MailRuleImpl;
import jetbrains.youtrack.mailbox.persistent.MailboxImpl;
import jetbrains.youtrack.mailbox.persistent.PredefinedUserPolicyImpl;

import webr.framework.controller.CentralManager;
import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class EditMailRuleDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Edit buffer for the rule being edited. In the code shown it is assigned only in showDlg, and
   * it is then read by rendering, the event handlers, the data methods and save. It is also passed
   * as the "rule" parameter to both child components, so the children receive this same DTO object
   * rather than a separate one.
   */
  private MailRuleDTO mailRuleDto;
  /**
   * Callback that receives the saved rule entity. It is stored by showDlg and invoked as the very
   * last step of save. cancel never calls it.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * User chosen for the "always set as reporter" policy. showDlg fills it from the current
   * PredefinedUserPolicy, or otherwise with the current user. The populator registered during
   * rendering overwrites it with the posted combobox value. It is read by the predefinedUser
   * change handler, by the link text and by save.
   */
  private Entity predefinedUser;
  /**
   * User chosen for the "set this user when the sender is unknown" policy. showDlg fills it from
   * the current DefaultUserPolicy, or otherwise with the current user. The populator bound to the
   * "defaultUser" combobox overwrites it on post. save refuses to finish when this policy is
   * selected and the field is null.
   */
  private Entity defaultUser;

  /**
   * Child-of-a-parent constructor: there is no action controller, and the caller chooses the
   * template name and parameters.
   */
  public EditMailRuleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditMailRuleDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Both controller-based constructors pass the controller on to TemplateComponent. The
   * three-argument form leaves the parent null.
   */
  public EditMailRuleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditMailRuleDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The last two constructors have no controller and no parent, and they fix the template name to
   * "EditMailRuleDialog".
   */
  public EditMailRuleDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditMailRuleDialog", templateParameters);
  }

  public EditMailRuleDialog_HtmlTemplateComponent() {
    super(null, null, "EditMailRuleDialog");
  }

  /**
   * Registers each event handler of the dialog. Every handler looks up its widget by the same name
   * string that renderTemplate uses for that element's cn and id, so renaming an element in one
   * place needs the same rename here. There are three kinds: change and click handlers that reply
   * with client-side script or a child refresh, Load handlers that feed comboboxes, and two method
   * calls (save and cancel) that the dialog's script triggers.
   */
  protected void initEventHandlers() {
    // When the mailbox changes, the folder combobox is reset on the client. The folder options
    // come from getFolders, which reads the mailbox held in the DTO, so any folder listed earlier
    // may belong to the previous mailbox.
    addEventHandler(new TemplateEventHandler(getWidget("selectMailServer").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            // The widget id is passed through JsStringUtil.stringLiteral before it is placed
            // between the double quotes. Every script fragment in this class splices ids and texts
            // into JavaScript string literals this way.
            builderContext.append("Webr.component.ComboBoxComponent.safeReset(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "folder"))));
            builderContext.append("\", []));");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // After the project changes, the handler tells the client-side dialogSupport object the new
    // project's shortName. It then calls underline() on both command inputs, which carry the
    // "command-query" class, so their display can be refreshed for the new project.
    addEventHandler(new TemplateEventHandler(getWidget("selectProject").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("dialogSupport.updateRest(\"");
            // Reads shortName from whatever project the DTO holds when the handler runs. null is
            // the default passed for a missing value, and it goes through stringLiteral like any
            // other text.
            builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(mailRuleDto.getProject(), "shortName", String.class, null)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("charisma.RestMethods.$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newIssueCommand"))));
            builderContext.append("\", [])).underline();");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("charisma.RestMethods.$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommentCommand"))));
            builderContext.append("\", [])).underline();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // When a default user is picked, the link text next to the combobox is replaced with that
    // user's name, login and email. A click is then sent to the DefaultUserPolicy radio, so
    // choosing a user also selects the policy that uses it.
    addEventHandler(new TemplateEventHandler(getWidget("defaultUser").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultUserLink"))));
            builderContext.append("\", [])).text(\"");
            // Reads the defaultUser field, which is assigned by the populator registered inside
            // the reporter tab rather than by the DTO. The name is rendered with the same UserImpl
            // call that renderTemplate uses for the initial link text.
            builderContext.append(JsStringUtil.stringLiteral(((UserImpl) DnqUtils.getPersistentClassInstance(defaultUser, "User")).getVisibleNameWithLoginAndEmail(defaultUser)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "DefaultUserPolicy"))));
            builderContext.append("\", [])).click();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // Mirror of the defaultUser handler for the predefined reporter. It updates predefinedUserLink
    // from the predefinedUser field and clicks the PredefinedUserPolicy radio.
    addEventHandler(new TemplateEventHandler(getWidget("predefinedUser").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(final TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "predefinedUserLink"))));
            builderContext.append("\", [])).text(\"");
            builderContext.append(JsStringUtil.stringLiteral(((UserImpl) DnqUtils.getPersistentClassInstance(predefinedUser, "User")).getVisibleNameWithLoginAndEmail(predefinedUser)));
            builderContext.append("\");");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("$(cr.findGlobal(\"");
            builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "PredefinedUserPolicy"))));
            builderContext.append("\", [])).click();");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }
        }, false, EditMailRuleDialog_HtmlTemplateComponent.this)));
      }
    }));
    // A new maintainer only requires the "maintainerInfo" child to be refreshed. That child was
    // built with the same DTO as its "rule" parameter, so it can show data for the maintainer now
    // held there. The child is fetched by name from the children map, which renderTemplate and
    // doBuildComponentTree fill.
    addEventHandler(new TemplateEventHandler(getWidget("selectRuleMaintainer").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(((MailRuleMaintainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditMailRuleDialog_HtmlTemplateComponent.this).get("maintainerInfo")), HtmlTemplate.refresh(((MailRuleMaintainer_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditMailRuleDialog_HtmlTemplateComponent.this).get("maintainerInfo"))));
      }
    }));
    // The filter-by-patterns checkbox drives the "earr" child in two steps. First the checkbox's
    // current value is pushed into the child through set$Checked, and then the child is refreshed
    // so that it renders with that state.
    addEventHandler(new TemplateEventHandler(getWidget("filterByPatterns").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // getLabeledInputValue reads the submitted value of the checkbox whose widget id is
        // resolved from the name "filterByPatterns", converting it to Boolean. The result is cast
        // and passed on without any null check.
        EditAutoReplyRegexes_HtmlTemplateComponent.set$Checked(((EditAutoReplyRegexes_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditMailRuleDialog_HtmlTemplateComponent.this).get("earr")), (Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("filterByPatterns", new Object[0])).getWidgetId(), Boolean.class));
        Widget.addCommandResponseSafe(((EditAutoReplyRegexes_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditMailRuleDialog_HtmlTemplateComponent.this).get("earr")), HtmlTemplate.refresh(((EditAutoReplyRegexes_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(EditMailRuleDialog_HtmlTemplateComponent.this).get("earr"))));
      }
    }));
    // Each Load handler reads the "prefix" and "skip" event parameters and passes them to the
    // matching get*Data method. It then returns that method's script, which fills the combobox
    // through update(a). Project, mailbox and folder lists are built in full and do not read
    // either parameter.
    addEventHandler(new TemplateEventHandler(getWidget("selectProject").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getselectProjectData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("selectMailServer").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getselectMailServerData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // The maintainer, defaultUser and predefinedUser loaders do use prefix and skip: their data
    // methods search users by prefix and return one page at a time.
    addEventHandler(new TemplateEventHandler(getWidget("selectRuleMaintainer").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getselectRuleMaintainerData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("folder").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getfolderData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("defaultUser").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getdefaultUserData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("predefinedUser").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = EditMailRuleDialog_HtmlTemplateComponent.this.getpredefinedUserData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        EditMailRuleDialog_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Server side of the save button. The event path "methodCall_save" is the one that the dialog
    // script rendered in renderTemplate passes to Webr.Event.callMethod.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditMailRuleDialog_HtmlTemplateComponent.this.save();
      }
    });
    // Server side of cancel, reached through the "methodCall_cancel" path in the same dialog
    // script.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditMailRuleDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Writes the dialog's HTML in one pass. The outer dialog panel holds a tab strip whose four
   * header cells are written inline. Each tab body is written into the content block
   * "__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel" and appears later, at the placeholder inside
   * "jt-tabpanel-content". The "earr" child is built inside the filter tab, and "maintainerInfo"
   * after the tab panel. A script block then sets up dialogSupport, and the save and cancel
   * buttons close the markup.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailMappingDialog")});
    setRefreshElementId(id);

    // The refresh element id is set before this check so that it applies whether or not the
    // component is rendered hidden. If tryRenderHidden reports success, none of the markup below
    // is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Each named element follows the same pattern: cn gets the component ref path, template
    // parameter attributes are added, and id comes from checkId over the full labeled input name.
    // These names are the ones getWidget, getWidgetId and cr.findGlobal lookups use elsewhere in
    // this class.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMailMappingDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailMappingDialog")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel mailboxDialog jt-dialog\"");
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditTeamcityMappingDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditTeamcityMappingDialog")})));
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
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Mail_Rule", builderContext, new Object[0]);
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
    builderContext.append("<div class=\"mailboxPanel\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editMailRuleTabPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editMailRuleTabPanel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    // activeTab is set to "main", the same value as the tabid of the first header cell below. The
    // other cells use "filter", "reporter" and "command".
    builderContext.append(" activeTab=\"");
    builderContext.append(HtmlStringUtil.html("main"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-body\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-navigation\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td align=\"left\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table cellspacing=\"0\" cellpadding=\"0\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tbody>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("main"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Main", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // From here until endContentBlock, output goes to the shared tab-body block rather than into
    // the header table. Each of the four tabs appends to the same block name, so their bodies are
    // collected in tab order and emitted together at addContentPlaceholder.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProjectLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProjectLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    // The label's for attribute is built with ParameterUtil.getParameterString over the same
    // labeled input name as the control's id, which ties the label to the combobox below.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject")}));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Project", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // registerInputValue binds the project combobox to the DTO. The current
    // mailRuleDto.getProject() gives the initial value, and on post the populator writes the
    // submitted entity back through setProject. The value it returns is the one rendered below.
    // The same register-and-populate pattern is used for each DTO-backed field in the dialog.
    final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getProject(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setProject(typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject")})));
    builderContext.append("\"");
    // The outer div and the inner input both carry the entity's TypeConverterUtil string, as
    // _valueId and valueId. The visible text shows the name instead, so what the user sees and
    // what is posted are separate values.
    builderContext.append(" class=\"combobox mailboxField\" customClass=\"mailboxField\" _valueId=\"");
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectProject"), new Object[0])));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // An unset project gives the input the "empty" class and an empty value. A set project shows
    // its "name", or IssueFolderImpl.getNullName() as the fallback. The same text is produced by
    // the renderer in getselectProjectData, so the initial text matches the option list.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName());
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.New_issues_will_be_created_in_this_project", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectMailServerLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServerLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServer")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Mailbox", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Mailbox binding. The initial value comes from mailRuleDto.getMailbox(), and setMailbox takes
    // the posted entity. getFolders reads this DTO value, which is why the folder list depends on
    // the mailbox.
    final Entity value1 = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getMailbox(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setMailbox(typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServer"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectMailServer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServer")})));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox mailboxField\" customClass=\"mailboxField\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectMailServer"), new Object[0])));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(value1, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // The mailbox is displayed by its MailboxImpl.getUrl text, the same renderer that
    // getselectMailServerData uses for the options.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value1, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity ms) {
        return ((MailboxImpl) DnqUtils.getPersistentClassInstance(ms, "Mailbox")).getUrl(ms);
      }
    }.invoke(value1)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Mailbox_to_fetch_messages_from", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRuleMaintainerLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainerLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainer")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Maintainer", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Maintainer binding through getMaintainer and setMaintainer on the DTO. A change of this
    // combobox triggers the maintainerInfo refresh registered in initEventHandlers.
    final Entity value2 = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getMaintainer(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setMaintainer(typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainer"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectRuleMaintainer"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainer")})));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox mailboxField\" customClass=\"mailboxField\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value2)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectRuleMaintainer"), new Object[0])));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (EntityOperations.equals(value2, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // Uses RenderStyle.ME_VISIBLE_NAME_LOGIN, the same style as the maintainer option list, so a
    // preselected maintainer reads the same as the options offered.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value2, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
      }
    }.invoke(value2)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value2)));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Maintainer_of_this_rule", builderContext, new Object[0]);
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
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("filter"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Filter", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Which_emails_should_be_fetched", builderContext, new Object[0]);
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Filter tab body: the folder and to-address text fields, the two filter checkboxes, and the
    // embedded "earr" child.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("folderLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folderLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folder")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Folder", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The folder is a plain String, so the null checks below use == rather than
    // EntityOperations.equals. The posted string is written back through setFolder.
    final String value3 = (String) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getFolder(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setFolder(typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folder"), true, new Object[0]), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("folder"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folder")})));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox mailboxField\" customClass=\"mailboxField\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value3)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("folder"), new Object[0])));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    if (value3 == null) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A null folder shows the localized "<default>" text and carries the "empty" class. This
    // matches the first option getfolderData offers when that text is non-empty: an entry with
    // empty id and empty: true.
    builderContext.append(HtmlStringUtil.html(value3 == null ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditMailRuleDialog.<default>", new Object[]{builderContext}) : new _FunctionTypes._return_P1_E0<String, String>() {
      public String invoke(String it) {
        return it;
      }
    }.invoke(value3)));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value3)));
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
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Fetch_messages_from_this_folder_only_Leave_empty_to_use_the_default_folder", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toEmailLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmailLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmail")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog._To_address", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmail"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("toEmail"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmail")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input mailboxField\"");
    builderContext.append(" type=\"text\" value=\"");
    // The to-address input registers its binding inline. The registered value is HTML-escaped
    // straight into the value attribute, and setTo stores the posted text.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getTo(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setTo(typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("toEmail"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Accept_emails_sent_to_this_address_only_Leave_empty_to_accept_all_emails", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(" style=\"padding-left: 145px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ignoreAutoReplies"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ignoreAutoReplies"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ignoreAutoReplies")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is checked when InputUtil.toBoolean of the registered value is true. The
    // initial value comes from getFilterAutoReplies, and on post the populator reads it as
    // boolean.class and calls setFilterAutoReplies.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getFilterAutoReplies(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setFilterAutoReplies(typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ignoreAutoReplies"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ignoreAutoRepliesLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ignoreAutoRepliesLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ignoreAutoReplies")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Ignore_auto_replies", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Do_not_process_auto_replies", builderContext, new Object[0]);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(" style=\"padding-left: 145px\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterByPatterns"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterByPatterns"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterByPatterns")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Bound to getFilterByRegexes and setFilterByRegexes on the DTO. The click handler for
    // "filterByPatterns" also reads this checkbox to set the checked state of the "earr" child.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getFilterByRegexes(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setFilterByRegexes(typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterByPatterns"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("filterByPatternsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterByPatternsLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("filterByPatterns")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Filter_messages_by_patterns", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Do_not_process_messages_containing_any_of_the_following_patterns", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" target=\"_blank\" href=\"");
    // The help anchor is built from YouTrackInit.helpBaseUrl with a fixed page-and-anchor suffix
    // appended, and the whole URL is HTML-escaped. It opens in a new window through target _blank.
    builderContext.append(HtmlStringUtil.html(YouTrackInit.helpBaseUrl + "Mailbox+Integration#MailboxIntegration-filters"));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Read_more", builderContext, new Object[0]);
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // Builds the "earr" child with the DTO as its "rule" parameter. The click handler later finds
    // this child by the same name, so the name must match the string used in initEventHandlers and
    // in doBuildComponentTree.
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("rule", mailRuleDto);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      final String childTemplateName = "earr";
      // A child kept from an earlier render is reused, with only its parameters replaced. A new
      // EditAutoReplyRegexes component is created only when none is found, so any state the child
      // holds is carried over.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new EditAutoReplyRegexes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // Without a current template component the child is created with no controller, parent or
      // name. It is also not registered as a child in that case, because the registration below is
      // skipped too.
      childTemplateComponent = new EditAutoReplyRegexes_HtmlTemplateComponent(null, null, null, childTemplateParameters);
    }
    // The ref name is set, and the child is registered under its template name, before
    // buildTemplateComponent writes its markup. The markup therefore lands inside the filter tab's
    // content block.
    childTemplateComponent.setRefName("earr");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
    builderContext.appendIndent();
    builderContext.append("");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("reporter"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Reporter", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Reporter tab body: one radio for using the sender, with the auto-create and default-user
    // options under it, and a separate radio for always using a fixed user.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Who_will_be_set_as_reporter", builderContext, new Object[0]);
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dl");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<dt");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useSender"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useSender")})));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("useSender"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // This radio and the three policy radios are registered with a plain InputValue and no
    // populator, so posting them changes nothing in the DTO; save reads the three policy radios
    // directly instead. useSender starts checked when the current policy is absent,
    // AutoCreateUserPolicy or DefaultUserPolicy.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(mailRuleDto.getFromPolicy(), null) || DnqUtils._instanceOf(mailRuleDto.getFromPolicy(), "AutoCreateUserPolicy") || DnqUtils._instanceOf(mailRuleDto.getFromPolicy(), "DefaultUserPolicy")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useSender"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dt>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dd");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("useSenderLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useSenderLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailbox-radio-lbl\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("useSender")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Set_email_sender_as_reporter", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.If_no_user_with_sender_s_email_address_found_in_{YouTrack}_then", builderContext, new Object[]{HtmlStringUtil.html(((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName())});
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The AutoCreate, Default and Predefined radios share the literal name "policy", so the
    // browser lets only one of them be on. useSender has its own name and forms a separate radio
    // group.
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("AutoCreateUserPolicy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AutoCreateUserPolicy")})));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("policy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Example of the initial state: a rule with no fromPolicy renders useSender and AutoCreate
    // checked, and Default and Predefined unchecked. Auto-create is therefore the starting choice
    // for a rule without a policy.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(EntityOperations.equals(mailRuleDto.getFromPolicy(), null) || DnqUtils._instanceOf(mailRuleDto.getFromPolicy(), "AutoCreateUserPolicy")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AutoCreateUserPolicy"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("AutoCreateUserPolicyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AutoCreateUserPolicyLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailbox-radio-lbl\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("AutoCreateUserPolicy")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Create_new_account_for_sender", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<li");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("DefaultUserPolicy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DefaultUserPolicy")})));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("policy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked only when the existing policy is a DefaultUserPolicy. There is no null case here,
    // unlike the auto-create radio.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(DnqUtils._instanceOf(mailRuleDto.getFromPolicy(), "DefaultUserPolicy")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DefaultUserPolicy"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("DefaultUserPolicyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DefaultUserPolicyLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailbox-radio-lbl\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("DefaultUserPolicy")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Set_{0}_as_reporter", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultUserLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultUserLink")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        // Reads the defaultUser field set by showDlg. The text here and the text written by the
        // defaultUser change handler come from the same UserImpl call.
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(defaultUser, "User")).getVisibleNameWithLoginAndEmail(defaultUser)));
        builderContext.append("</a>");
        // This binding writes into the component's defaultUser field rather than into the DTO.
        // save therefore checks the field, and the change handler reads the field, to build the
        // link text.
        final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(defaultUser, new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
            defaultUser = typedValue.getParameterValue(Entity.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultUser"), true, new Object[0]), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultUser"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultUser")})));
        builderContext.append("\"");
        // The combobox div is empty apart from its attributes. bid carries the html component id
        // of the defaultUserLink anchor written just above, which associates the two on the
        // client.
        builderContext.append(" class=\"combobox bind mailbox-combo\" customClass=\"mailbox-combo\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\" bid=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultUserLink"), new Object[0])));
        builderContext.append("\"></div>");
        builderContext.appendNewLine();
      }
    }});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</li>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dd>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dt");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("PredefinedUserPolicy"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PredefinedUserPolicy")})));
    builderContext.append("\"");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html("policy"));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"radio\"");
    // Checked only when the existing policy is a PredefinedUserPolicy. It sits in the same
    // "policy" group as AutoCreate and Default.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(DnqUtils._instanceOf(mailRuleDto.getFromPolicy(), "PredefinedUserPolicy")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PredefinedUserPolicy"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dt>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<dd");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("PredefinedUserPolicyLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PredefinedUserPolicyLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailbox-radio-lbl\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("PredefinedUserPolicy")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Always_set_{0}_as_a_reporter", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("predefinedUserLink"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("predefinedUserLink")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((UserImpl) DnqUtils.getPersistentClassInstance(predefinedUser, "User")).getVisibleNameWithLoginAndEmail(predefinedUser)));
        builderContext.append("</a>");
        final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(predefinedUser, new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Entity> typedValue = (BoundValue<Entity>) boundValue;
            predefinedUser = typedValue.getParameterValue(Entity.class);
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("predefinedUser"), true, new Object[0]), false);
        builderContext.appendIndent();
        builderContext.append("<div");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("predefinedUser"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("predefinedUser")})));
        builderContext.append("\"");
        builderContext.append(" class=\"combobox bind mailbox-combo2\" customClass=\"mailbox-combo2\" _valueId=\"");
        builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
        builderContext.append("\" bid=\"");
        builderContext.append(HtmlStringUtil.html(ParameterUtil.getHtmlComponentId(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("predefinedUserLink"), new Object[0])));
        builderContext.append("\"></div>");
        builderContext.appendNewLine();
      }
    }});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dd>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</dl>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-item\" tabid=\"");
    builderContext.append(HtmlStringUtil.html("command"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Postprocessing", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    // Postprocessing tab body: the two command inputs with their variable links, followed by three
    // checkboxes bound to the DTO.
    builderContext.startContentBlock("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-inactive\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<strong>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.What_should_be_done_when_an_issue_is_created", builderContext, new Object[0]);
    builderContext.append("</strong>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div>");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Apply_command", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newIssueCommandLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssueCommandLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxCommandLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssueCommand")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.on_issue_created", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssueCommand"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newIssueCommand"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssueCommand")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input mailboxCommandField command-query\"");
    builderContext.append(" type=\"text\" value=\"");
    // The new-issue command text is bound through getNewIssueCommand and setNewIssueCommand. Its
    // widget is the newIssueCommand element that dialogSupport receives and that the project
    // change handler underlines.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getNewIssueCommand(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setNewIssueCommand(typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newIssueCommand"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"commandDescription\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.The_command_will_be_applied_to_any_new_issue_created_from_email", builderContext, new Object[0]);
    builderContext.appendIndent();
    builderContext.append("<br/>");
    builderContext.appendNewLine();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.You_can_use_the{0}_{1}and_{2}variables_to_access_email_addresses_of_sender_and_recipients", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertFrom"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertFrom")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html("${from}"));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertTo"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertTo")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html("${to}"));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertCc"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertCc")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html("${cc}"));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }});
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommentCommandLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommentCommandLabel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"mailboxCommandLabel\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommentCommand")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.on_comment_added", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommentCommand"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newCommentCommand"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommentCommand")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input mailboxCommandField command-query\"");
    builderContext.append(" type=\"text\" value=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getNewCommentCommand(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setNewCommentCommand(typedValue.getParameterValue(String.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newCommentCommand"), true, new Object[0]), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"commandDescription\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.The_command_will_be_applied_to_an_issue_when_a_new_comment_created_from_email_is_added", builderContext, new Object[0]);
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.You_can_also_use_the{0}_{1}and_{2}variables", builderContext, new Object[]{new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertFrom2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertFrom2")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html("${from}"));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertTo2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertTo2")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html("${to}"));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("insertCc2"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("insertCc2")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html("${cc}"));
        builderContext.append("</a>");
        builderContext.appendNewLine();
      }
    }});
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoStarRecipients"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoStarRecipients"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoStarRecipients")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Bound to getStarRecipients and setStarRecipients, and read as boolean.class on post like the
    // other checkboxes.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getStarRecipients(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setStarRecipients(typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoStarRecipients"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("autoStarRecipientsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoStarRecipientsLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("autoStarRecipients")}));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Enable_watching_issue_for_message_recipient_s", builderContext, new Object[0]);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.If_selected_YouTrack_will_search_for_user_accounts_by_email_addresses_in_To_and_CC_message_fields_and_will_enable_watching_the_issue_for_each_found_user", builderContext, new Object[0]);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetch"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteafterFetch"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetch")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The element name "deleteafterFetch" is bound to the DTO's getDeleteAfterFetch and
    // setDeleteAfterFetch. Any lookup of this widget by name must use that exact spelling.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getDeleteAfterFetch(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setDeleteAfterFetch(typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetch"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("deleteafterFetchLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetchLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("deleteafterFetch")}));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Delete_fetched_messages_from_mailbox", builderContext, new Object[0]);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-right\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("originalTimestamps"), new Object[0])));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("originalTimestamps"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("originalTimestamps")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Bound to getOriginalTimestamps and setOriginalTimestamps. Unlike the other labels, its label
    // text is a fixed literal rather than a Localizer key.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getOriginalTimestamps(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        ((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.setOriginalTimestamps(typedValue.getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("originalTimestamps"), true, new Object[0]), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("originalTimestampsLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("originalTimestampsLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("originalTimestamps")}));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("Original timestamps (IMAP only)");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</label>");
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
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<td class=\"jt-tabpanel-separator\">&nbsp;</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tbody>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tabpanel-content\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Every tab body collected under "__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel" is emitted here,
    // inside the content div that follows the header table.
    builderContext.addContentPlaceholder("__TAB_PANEL_ITEM_BODY_editMailRuleTabPanel");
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
    // The "maintainerInfo" child gets the same DTO as "rule" and follows the same reuse-or-create
    // steps as "earr". The maintainer change handler refreshes it by this name.
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("rule", mailRuleDto);
    TemplateComponent currentTemplateComponent2 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent2 != null) {
      final String childTemplateName = "maintainerInfo";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 == null) {
        childTemplateComponent1 = new MailRuleMaintainer_HtmlTemplateComponent(currentTemplateComponent2, childTemplateName, childTemplateParameters1);
      } else {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      }
    } else {
      childTemplateComponent1 = new MailRuleMaintainer_HtmlTemplateComponent(null, null, null, childTemplateParameters1);
    }
    childTemplateComponent1.setRefName("maintainerInfo");
    TemplateComponent currentTemplateComponent3 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent3 != null) {
      currentTemplateComponent3.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    }
    TemplateComponent.buildTemplateComponent(childTemplateComponent1, builderContext);
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script for the "__JAVASCRIPT_CONTENT__" block. It assigns dialogSupport, which the change
    // handlers and showDlg use. It passes in the dialog and both command widgets, and binds save
    // and cancel to server method calls.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("dialogSupport = new EditMailRuleDialog({dialog: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "editMailMappingDialog"))));
    builderContext.append("\", []), newIssueCommand: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newIssueCommand"))));
    builderContext.append("\", []), newCommentCommand: cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newCommentCommand"))));
    builderContext.append("\", []), save: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // save calls the "methodCall_save" path with collectFormElements on, so the bound inputs are
    // posted and their populators run. preventDoubleSubmit guards against a second click while the
    // call is in flight.
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_save")));
    builderContext.append("\", {}, {preventDoubleSubmit: true, collectFormElements: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}, cancel: function () {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // cancel calls "methodCall_cancel" without collectFormElements, so the form fields are not
    // included in that call.
    builderContext.append("Webr.Event.callMethod(\"");
    builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_cancel")));
    builderContext.append("\", {}, {preventDoubleSubmit: true});");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}});");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Gives dialogSupport the project shortName at render time. The selectProject change handler
    // makes the same call after a project is picked.
    builderContext.append("dialogSupport.updateRest(\"");
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get(((EditMailRuleDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).mailRuleDto.getProject(), "shortName", String.class, null)));
    builderContext.append("\");");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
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
    // Save and Cancel buttons. Their cn and id follow the same pattern as the other named
    // elements.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Save", builderContext, new Object[0]);
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditMailRuleDialog.Cancel", builderContext, new Object[0]);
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
   * Builds the same two children as renderTemplate, without writing markup. "earr" is built before
   * "maintainerInfo", each with the DTO as "rule", and each old child is reused when one exists.
   * The names must stay in step with renderTemplate and with the lookups in initEventHandlers.
   */
  protected void doBuildComponentTree(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap();
    childTemplateParameters.put("rule", mailRuleDto);
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "earr";
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new EditAutoReplyRegexes_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }
      // Registration happens only when a current component exists. Otherwise the single-argument
      // child constructors are used and the children are left unregistered.
      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new EditAutoReplyRegexes_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    Map<String, Object> childTemplateParameters1 = new StringHashMap();
    childTemplateParameters1.put("rule", mailRuleDto);
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent1;
    if (currentTemplateComponent1 != null) {
      String childTemplateName = "maintainerInfo";
      childTemplateComponent1 = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent1 != null) {
        childTemplateComponent1.setTemplateParameters(childTemplateParameters1);
      } else {
        childTemplateComponent1 = new MailRuleMaintainer_HtmlTemplateComponent(currentTemplateComponent1, childTemplateName, childTemplateParameters1);
      }
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent1.getTemplateName(), childTemplateComponent1);
    } else {
      childTemplateComponent1 = new MailRuleMaintainer_HtmlTemplateComponent(childTemplateParameters1);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent1, builderContext);
  }

  /**
   * Saves in the following order. The DTO produces the rule entity, the selected policy radio is
   * applied, and the rule is marked, flushed and logged. The dialog is then hidden and unloaded,
   * and onSave receives the entity. A missing user for the default or predefined policy stops the
   * method early.
   */
  public void save() {
    // create() runs before any policy check. An early return below therefore leaves out only the
    // later steps (flag, flush, log, hide and callback), not this call.
    Entity newRule = mailRuleDto.create();
    // The localized "Define_user" message is fetched up front and used as the highlight text for
    // whichever user combobox turns out to be empty.
    String defUser = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditMailRuleDialog.Define_user", new Object[0]);
    // The radios are tested in a fixed order: AutoCreate, then Default, then Predefined. The first
    // one reading true decides the policy. If none reads true, no fromPolicy is set here. Each
    // accepted policy is attached as the rule's fromPolicy aggregate, with "mailMapping" as the
    // reverse link name.
    if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("AutoCreateUserPolicy", new Object[0])).getWidgetId(), Boolean.class)) {
      AggregationAssociationSemantics.setOneToOne(newRule, "fromPolicy", "mailMapping", AutoCreateUserPolicyImpl.constructor());
    } else if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("DefaultUserPolicy", new Object[0])).getWidgetId(), Boolean.class)) {
      // defaultUser comes from the field, not the DTO. When it is null, the defaultUser combobox
      // is highlighted with the message and the method returns, so the dialog stays open and
      // onSave is not called.
      if (EntityOperations.equals(defaultUser, null)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("defaultUser", new Object[0])), HtmlComboBoxComponent.highlight(getWidget(ParameterUtil.getParameterString("defaultUser", new Object[0])).getWidgetId(), defUser));
        return;
      } else {
        AggregationAssociationSemantics.setOneToOne(newRule, "fromPolicy", "mailMapping", DefaultUserPolicyImpl.constructor(defaultUser));
      }
    } else if ((Boolean) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("PredefinedUserPolicy", new Object[0])).getWidgetId(), Boolean.class)) {
      // The same guard for the predefined policy: with no predefinedUser, the predefinedUser
      // combobox is highlighted and nothing further happens.
      if (EntityOperations.equals(predefinedUser, null)) {
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("predefinedUser", new Object[0])), HtmlComboBoxComponent.highlight(getWidget(ParameterUtil.getParameterString("predefinedUser", new Object[0])).getWidgetId(), defUser));
        return;
      } else {
        AggregationAssociationSemantics.setOneToOne(newRule, "fromPolicy", "mailMapping", PredefinedUserPolicyImpl.constructor(predefinedUser));
      }
    }
    // The rule is marked wasRecentlyChanged, and the current transient session is flushed before
    // the rule is logged through its MailRuleImpl and before the entity is handed to onSave.
    PrimitiveAssociationSemantics.set(newRule, "wasRecentlyChanged", true, Boolean.class);
    DnqUtils.getCurrentTransientSession().flush();
    ((MailRuleImpl) DnqUtils.getPersistentClassInstance(newRule, "MailRule")).log(newRule);
    // The dialog is hidden and the template unloaded before onSave runs. Commands queued by the
    // callback therefore follow these two in the response.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailMappingDialog", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailMappingDialog", new Object[0])).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    onSave.invoke(newRule);
  }

  /**
   * Hides the dialog and unloads the template without touching the DTO or any entity. onSave is
   * not called.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailMappingDialog", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailMappingDialog", new Object[0])).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Opens the dialog for a rule. A fresh MailRuleDTO wraps the given entity and replaces any
   * earlier one, and the callback is stored for save. The loaded template renders from these
   * fields, so both must be set before the load command.
   */
  public void showDlg(Entity mailRule, _FunctionTypes._void_P1_E0<? super Entity> onSaveHandler) {
    mailRuleDto = new MailRuleDTO(mailRule);
    onSave = onSaveHandler;
    // The queued commands load the template, make the editMailMappingDialog widget visible and
    // move focus to the project combobox, in that order.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editMailMappingDialog", new Object[0])), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editMailMappingDialog", new Object[0])).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("selectProject", new Object[0])), HtmlComboBoxComponent.focus(getWidget(ParameterUtil.getParameterString("selectProject", new Object[0])).getWidgetId()));
    // Calls dialogSupport.initSuggests() on the client. dialogSupport is the object created by the
    // script block in renderTemplate.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("dialogSupport.initSuggests();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
    // predefinedUser takes the "user" of an existing PredefinedUserPolicy, or otherwise the
    // current resident user. For example, a rule whose policy is a DefaultUserPolicy for user U
    // ends with defaultUser = U and predefinedUser = the current user.
    if (DnqUtils._instanceOf(mailRuleDto.getFromPolicy(), "PredefinedUserPolicy")) {
      predefinedUser = AssociationSemantics.getToOne(DnqUtils.cast(mailRuleDto.getFromPolicy(), "PredefinedUserPolicy"), "user");
    } else {
      predefinedUser = CurrentUserResidence.getResident();
    }
    // defaultUser is set the same way from a DefaultUserPolicy. At most one of the two fields can
    // come from the rule, because fromPolicy is tested against both type names.
    if (DnqUtils._instanceOf(mailRuleDto.getFromPolicy(), "DefaultUserPolicy")) {
      defaultUser = AssociationSemantics.getToOne(DnqUtils.cast(mailRuleDto.getFromPolicy(), "DefaultUserPolicy"), "user");
    } else {
      defaultUser = CurrentUserResidence.getResident();
    }
  }

  /**
   * Folder names for the folder combobox. The list starts as the single entry "INBOX" and is
   * replaced by the mailbox's own list when the DTO has a mailbox.
   */
  private Iterable<String> getFolders() {
    Iterable<String> folders = ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{"INBOX"});
    Entity mailbox = mailRuleDto.getMailbox();
    if (!EntityOperations.equals(mailbox, null)) {
      // The mailbox list replaces the default entirely, so "INBOX" appears only if the mailbox
      // returns it. 100 is passed as the first argument to MailboxImpl.getFolders.
      folders = ((MailboxImpl) DnqUtils.getPersistentClassInstance(mailbox, "Mailbox")).getFolders(100, mailbox);
    }
    return folders;
  }

  /**
   * Builds the script that fills the project combobox. The records are the projects for which the
   * current user holds UPDATE_PROJECT. All of them are emitted in one array; prefix and skip are
   * not read here.
   */
  public String getselectProjectData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.UPDATE_PROJECT, CurrentUserResidence.getResident());
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size is counted from the query, to is set to that count and from to 0. The loop below is
    // therefore bounded by the full result size rather than by a page.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // Option text uses the project's "name" with IssueFolderImpl.getNullName() as the
        // fallback, the same as the initial value rendered in the main tab.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity entity) {
            return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        // Iterates the records after skipping from entries (0 here), stopping when the records run
        // out or count reaches to.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // first suppresses the comma before the first entry. For example, three projects give
          // "var a = [{...},{...},{...}];" with exactly two commas.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // Each option id is the typeConvertManager string of the entity. It is escaped like the
          // text, so it matches the form used for valueId in the rendered inputs.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // For a full list the iterator is exhausted, so size becomes from + count and exactSize is
        // set. For example, with 3 projects: from 0 and count 3 give size = to = 3.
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
        // The project list calls update with the array alone, without the paging arguments the
        // user lists pass.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectProject"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditMailRuleDialog_HtmlTemplateComponent.this);
    return data;
  }

  /**
   * Mailbox options: every Mailbox entity, listed in full like the projects, with getUrl text as
   * in the rendered mailbox input.
   */
  public String getselectMailServerData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = QueryOperations.queryGetAll("Mailbox");
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity ms) {
            return ((MailboxImpl) DnqUtils.getPersistentClassInstance(ms, "Mailbox")).getUrl(ms);
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectMailServer"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditMailRuleDialog_HtmlTemplateComponent.this);
    return data;
  }

  /**
   * Maintainer options come one page of at most 20 at a time from
   * userFilterService.searchButBanned. A null prefix is searched as the empty string.
   */
  public String getselectRuleMaintainerData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        return ((UserFilterService) ServiceLocator.getBean("userFilterService")).searchButBanned(prefix);
      }
    }.invoke((prefix == null ? "" : prefix));
    final boolean remote = true;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size starts at Integer.MAX_VALUE, so the total is treated as unbounded until the loop finds
    // the end. to and from come from FilterUtil.skip and FilterUtil.substract with the page length
    // 20.
    size.value = Integer.MAX_VALUE;
    to.value = FilterUtil.skip(skip, size.value, 20);
    from.value = FilterUtil.substract(to.value, 20);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return UserFilterService.RenderStyle.ME_VISIBLE_NAME_LOGIN.render(u);
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // Emits at most 20 users after skipping from, each shown in ME_VISIBLE_NAME_LOGIN style,
        // the same style as the maintainer input.
        while (iter.hasNext() && count < 20) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // Example with from 40: if 7 users remain, count is 7 and the iterator is exhausted, so
        // size = to = 47 and exactSize is true. If 30 remain, the loop stops at 20 with more left,
        // size takes to's value and exactSize stays false.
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectRuleMaintainer"))));
        // update receives the array, then size, from, to, whether size is below 20, the page
        // length 20 and exactSize. This lets the combobox know which slice it holds and whether
        // more can be requested.
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        // For example, from 0 with 5 matching users leaves size at 5, so this emits true. With 47
        // users from 40 it emits false.
        builderContext.append(Boolean.toString(size.value < 20));
        builderContext.append(", ");
        builderContext.append(String.valueOf(20));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditMailRuleDialog_HtmlTemplateComponent.this);
    return data;
  }

  /**
   * Folder options come from getFolders, which reads the mailbox currently in the DTO. They are
   * emitted in full, with an optional default entry first.
   */
  public String getfolderData(final String prefix, final Integer skip) {
    final Iterable<String> records = getFolders();
    final boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // When the localized "<default>" text is non-null and non-empty, a first option with that
        // text, an empty id, empty: true and the "empty" class is written. first is then cleared,
        // so the folders that follow are preceded by commas.
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EditMailRuleDialog.<default>", new Object[]{builderContext});
        if (!(emptyValue == null) && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"");
          builderContext.append("\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String it) {
            return it;
          }
        };
        int count = 0;
        // The folders are Strings rather than entities, so the in-memory Sequence.skip is used
        // instead of QueryOperations.skip. Text and id are both the folder name itself, the id
        // passed through typeConvertManager.
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          String r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "folder"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditMailRuleDialog_HtmlTemplateComponent.this);
    return data;
  }

  /**
   * Default-user options: a page of at most 10 users from searchButBanned, with a null prefix
   * treated as empty. They are shown in VISIBLE_NAME_LOGIN_EMAIL style.
   */
  public String getdefaultUserData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        return ((UserFilterService) ServiceLocator.getBean("userFilterService")).searchButBanned(prefix);
      }
    }.invoke((prefix == null ? "" : prefix));
    final boolean remote = true;
    final int step = 10;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = Integer.MAX_VALUE;
    // The same paging as the maintainer list, but with a page length of 10. It feeds into the loop
    // bound, the size < 10 flag and the page length passed to update.
    to.value = FilterUtil.skip(skip, size.value, 10);
    from.value = FilterUtil.substract(to.value, 10);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < 10) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultUser"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(size.value < 10));
        builderContext.append(", ");
        builderContext.append(String.valueOf(10));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditMailRuleDialog_HtmlTemplateComponent.this);
    return data;
  }

  /**
   * Identical to getdefaultUserData except that it targets the predefinedUser combobox. Both lists
   * show the same users in the same style and page size.
   */
  public String getpredefinedUserData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(String prefix) {
        return ((UserFilterService) ServiceLocator.getBean("userFilterService")).searchButBanned(prefix);
      }
    }.invoke((prefix == null ? "" : prefix));
    final boolean remote = true;
    final int step = 10;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    size.value = Integer.MAX_VALUE;
    to.value = FilterUtil.skip(skip, size.value, 10);
    from.value = FilterUtil.substract(to.value, 10);
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < 10) {
          count++;
          Entity r = iter.next();
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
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
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "predefinedUser"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(size.value < 10));
        builderContext.append(", ");
        builderContext.append(String.valueOf(10));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, EditMailRuleDialog_HtmlTemplateComponent.this);
    return data;
  }
}
