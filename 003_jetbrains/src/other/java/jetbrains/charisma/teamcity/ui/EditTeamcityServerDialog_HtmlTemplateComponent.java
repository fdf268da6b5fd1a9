/*
 * A modal dialog for creating or editing a TeamCity server record, built from server-side rendered
 * HTML and event handlers that run inside a long-lived store transaction. showDlg puts the server
 * entity and an onSave callback into the template variables, loads the template and makes the
 * dialog visible. renderTemplate reads those variables to fill the URL, login and timeout inputs.
 * The URL and login inputs are bound back to the entity through value populators. save writes the
 * password and timeouts, checks the server via TeamcityRest and commits, while cancel rolls back.
 * All three actions share one executor and one pattern for opening, running and closing
 * transactions.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The component is addressed by the template name "EditTeamcityServerDialog", and its widgets are
 * looked up by label through getWidget. The constructors only choose which of the action
 * controller and parent component are passed to the base class; the remaining arguments are null.
 */
@SuppressWarnings({"unchecked", "RedundantCast"})
public class EditTeamcityServerDialog_HtmlTemplateComponent extends TemplateComponent {
  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditTeamcityServerDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  // Builds a root instance with no controller and no parent, using the fixed template name and the
  // given parameters.
  public EditTeamcityServerDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditTeamcityServerDialog", templateParameters);
  }

  // Builds a root instance with no parameters; getTemplateComponent uses this form when no
  // component is being rendered.
  public EditTeamcityServerDialog_HtmlTemplateComponent() {
    super(null, null, "EditTeamcityServerDialog");
  }

  // Two routes lead to save and cancel. One is a click on the rendered button widget. The other is
  // a "methodCall_" event path, so client script can trigger the same actions without a click.
  // showDlg can only be reached through its method-call event.
  protected void initEventHandlers() {
    // getEventName("click") depends on the widget label matching the cn ref path given to the Save
    // button in renderTemplate.
    this.addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.save();
      }
    }));
    // The label "calcel" must stay the same as the one passed to getRefPath for the Cancel button,
    // or this lookup will not find that widget.
    this.addEventHandler(new TemplateEventHandler(getWidget("calcel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.save();
      }
    });
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    // The server entity and the onSave callback are taken from the event parameters with the
    // "__param___" prefix and cast to Entity and to a one-argument void function. A null server is
    // passed on unchanged, and showDlg then creates a new record.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_showDlg")) {
      public void handle() {
        EditTeamcityServerDialog_HtmlTemplateComponent.this.showDlg(ControllerOperations.getEventParameter("__param___server", Entity.class), ControllerOperations.getEventParameter("__param___onSave", _FunctionTypes._void_P1_E0.class));
      }
    });
  }

  // save, cancel and showDlg all read this executor. A long transaction keeps the store session
  // open across several requests, so edits made while the dialog is open stay pending until save
  // commits them or cancel or showDlg aborts them.
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  // Intentionally empty hook: nothing has to be prepared before rendering, because every value is
  // read from the template variables during renderTemplate.
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  // Writes the dialog markup straight into builderContext. It must run after showDlg has put
  // "server" into the template variables, because the URL, login and timeout inputs all read that
  // entity; with no entity the reads at those inputs have no object to work on.
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // An "id" template parameter overrides the generated id, which is otherwise derived from the
    // "editTeamcityServerDlg" label. The refresh element id set below must match the id written on
    // the outer div, so partial refreshes replace this exact element.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityServerDlg"));
    this.setRefreshElementId(id);
    // When the framework renders the component as hidden, tryRenderHidden writes the output itself
    // and returns true, and none of the dialog markup below is emitted.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // Every widget gets a cn attribute holding its ref path, which lets the client map DOM
    // elements back to widget labels. addTemplateParamAttributes then adds any attributes passed
    // in as template parameters.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editTeamcityServerDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // checkId receives the generated id as a fallback and the result is HTML-escaped, so a
    // caller-supplied id cannot break out of the attribute quotes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editTeamcityServerDlg"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-panel jt-dialog\"");

    builderContext.append(" style=\"width: 500px\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    // An empty anchor inside the tools bar that carries its own widget id, giving the dialog a
    // focusable element.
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

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Edit TeamCity Server</div>");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("serverUrlLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrlLabel"))));
    builderContext.append("\"");

    // The for attribute is computed the same way as the input's id, from the same "id" parameter
    // and the same label, so clicking the label focuses the matching input.
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl")));
    builderContext.append("\"");

    builderContext.append(">URL</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");

    builderContext.append(" name=\"");
    // The name attribute is the fully labeled input name. It is the same key that
    // registerInputValue and getLabeledInputValue use to match submitted values back to this
    // field.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("serverUrl"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-input\"");

    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // The value shown is the entity's current "url", with a null default when it is unset. It is
    // wrapped in a BoundValue whose populator writes the submitted text back to the same entity.
    // registerInputValue ties this binding to the input name, so no explicit code in save is
    // needed for the URL.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String) PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("server"), "url", String.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
        final BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        // The entity is looked up again from the provider's current component at populate time,
        // not captured from the render pass. The write therefore lands on whatever "server" the
        // template variables hold when the submission is processed.
        PrimitiveAssociationSemantics.set((Entity)provider.getCurrentTemplateComponent().getTemplateVariables().get("server"), "url", typedValue.getParameterValue(String.class), String.class);
        // Records which entity id and field this input changed. The entity id is read here, so
        // "server" must still be present in the template variables.
        typedValue.addFieldBinding(EntityFieldHandler.create((((Entity)provider.getCurrentTemplateComponent().getTemplateVariables().get("server")).getId()), "url"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("serverUrl")), false)));
    builderContext.append("\"");

    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Base URL of your TeamCity installation. For example, http://xxx.com</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("loginLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("loginLabel"))));
    builderContext.append("\"");

    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")));
    builderContext.append("\"");

    builderContext.append(">Login</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");

    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("login"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-input\"");

    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // Same binding pattern as the URL field, applied to the "login" property.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<String>create((String) PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("server"), "login", String.class, null), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider provider) {
        final BoundValue<String> typedValue = (BoundValue<String>) boundValue;
        PrimitiveAssociationSemantics.set((Entity)provider.getCurrentTemplateComponent().getTemplateVariables().get("server"), "login", typedValue.getParameterValue(String.class), String.class);
        typedValue.addFieldBinding(EntityFieldHandler.create((((Entity)provider.getCurrentTemplateComponent().getTemplateVariables().get("server")).getId()), "login"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("login")), false)));
    builderContext.append("\"");

    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("TeamCity user login.");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("passwordLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("passwordLabel"))));
    builderContext.append("\"");

    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")));
    builderContext.append("\"");

    builderContext.append(">Password</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");

    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("password"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-input\"");

    builderContext.append(" type=\"password\"");
    builderContext.append(" value=\"");
    // The password input is registered with a null value, so the stored password is never written
    // into the page. save changes the password only when the user has typed something. For
    // example, an empty box leaves the stored password as it was.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(null, ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("password")), false)));
    builderContext.append("\"");

    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">TeamCity user password.</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeOutLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOutLabel"))));
    builderContext.append("\"");

    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut")));
    builderContext.append("\"");

    builderContext.append(">Socket timeout</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");

    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("socketTimeOut"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-input\"");

    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // The timeouts are registered as plain InputValue objects without a populator. The submitted
    // text is not written back automatically; save parses it instead. For a stored 30, the box
    // shows "30".
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(String.valueOf((Integer) PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("server"), "socketTimeOut", Integer.class, null))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("socketTimeOut")), false)));
    builderContext.append("\"");

    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Seconds, 0 for infinity</div>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");

    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeOutLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOutLabel"))));
    builderContext.append("\"");

    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut")));
    builderContext.append("\"");

    builderContext.append(">Read timeout</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<input");

    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("readTimeOut"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-input\"");

    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // Same as the socket timeout, for the "readTimeOut" property. The description text states that
    // 0 means no limit.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(String.valueOf((Integer) PrimitiveAssociationSemantics.get((Entity)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("server"), "readTimeOut", Integer.class, null))), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("readTimeOut")), false)));
    builderContext.append("\"");

    builderContext.append("/>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">Seconds, 0 for infinity</div>");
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
    // The cn path "save" is the label that initEventHandlers uses to attach the click handler.
    // Renaming one without the other breaks that link.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");

    builderContext.append(" class=\"jt-button\"");

    builderContext.append(">Save</button>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("calcel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("calcel"))));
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

  // Intentionally empty: the URL and login are populated through their BoundValue populators, and
  // save reads the other fields directly.
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  // Applies the form to the server entity, validates it against the server and commits the long
  // transaction only if that check passes. If validation or number parsing fails, the dialog stays
  // open with an error and the changes remain pending and uncommitted in the session.
  private void save() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    // If this thread already runs inside the executor's own session, the body joins that
    // transaction and useExec is false. Otherwise prolog opens or resumes the session, and start,
    // handleException and epilog are called only for this call, so nested calls do not close a
    // transaction they did not open.
    if((tran == null || tran != exec.getSession())){
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if(useExec){exec.start();}
      // getParameterString("password") may map the label through a template parameter before the
      // widget lookup. An empty or null submission skips the assignment, which keeps the stored
      // password.
      if (StringUtils.isNotEmpty((ControllerOperations.<String>getLabeledInputValue((this.getWidget((String)ParameterUtil.getParameterString("password"))).getWidgetId(), String.class)))) {
        PrimitiveAssociationSemantics.set((Entity)this.getTemplateVariables().get("server"), "password", ControllerOperations.<String>getLabeledInputValue((this.getWidget((String)ParameterUtil.getParameterString("password"))).getWidgetId(), String.class), String.class);
      }
      try {
        // Both raw strings are read before any parsing, but the assignments below parse one at a
        // time. If "20" and "x" are submitted, socketTimeOut becomes 20 on the entity, and then
        // parsing "x" throws and jumps to the catch.
        String socketTimeOut = ControllerOperations.<String>getLabeledInputValue((this.getWidget((String)ParameterUtil.getParameterString("socketTimeOut"))).getWidgetId(), String.class);
        String readTimeOut = ControllerOperations.<String>getLabeledInputValue((this.getWidget((String)ParameterUtil.getParameterString("readTimeOut"))).getWidgetId(), String.class);
        // Integer.parseInt rejects empty strings, blanks and anything outside the int range, and
        // each of these reaches the NumberFormatException handler. Negative numbers such as "-5"
        // parse and are stored.
        PrimitiveAssociationSemantics.set((Entity)this.getTemplateVariables().get("server"), "socketTimeOut", Integer.parseInt(socketTimeOut), Integer.class);
        PrimitiveAssociationSemantics.set((Entity)this.getTemplateVariables().get("server"), "readTimeOut", Integer.parseInt(readTimeOut), Integer.class);
        // TeamcityRest.check runs against the entity as modified so far, including the fields
        // bound from the submitted form. A non-null result is shown as an error message, and
        // nothing is committed.
        String error = TeamcityRest.check((Entity)this.getTemplateVariables().get("server"));
        if (error != null) {
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, error));
        } else {
          // intermediateCommit stores the changes but leaves the long session open. Only after
          // that is the dialog hidden, the template unloaded, a three-second confirmation shown
          // and onSave called with the saved entity. onSave is read from the template variables,
          // and showDlg must have stored a non-null function there.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          // The hide command is attached to the dialog widget itself. HtmlTemplate.unload is
          // attached to the component, so the next showDlg has to load it again.
          Widget.addCommandResponseSafe((this.getWidget((String)ParameterUtil.getParameterString("editTeamcityServerDlg"))), HtmlDialog.setVisible((this.getWidget((String)ParameterUtil.getParameterString("editTeamcityServerDlg"))).getWidgetId(), false));
          Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
          Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Settings updated.", 3000));
          ((_FunctionTypes._void_P1_E0)this.getTemplateVariables().get("onSave")).invoke((Entity)this.getTemplateVariables().get("server"));
        }
      } catch (NumberFormatException ex) {
        // Only parsing errors from the two timeouts are caught here. Other runtime failures in
        // this block, including ones from TeamcityRest.check, go to the outer handler.
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, "Socket and read timeouts should be valid numbers!"));
      }
    } catch(Throwable ex){
      // When this call owns the transaction, the executor handles the failure and
      // DoNothingException stops further processing of the event. When it joined an outer
      // transaction, the failure is rethrown for the owner to handle, with checked throwables
      // wrapped in RuntimeException.
      if (useExec){
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {throw (RuntimeException)ex;};
      throw new RuntimeException(ex);
    } finally {
      // epilog receives the session returned by prolog and runs only when this call opened it, so
      // a joined outer transaction is left open.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  // Discards everything the dialog changed since the last commit and closes it. It uses the same
  // join-or-own transaction pattern as save.
  private void cancel() {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if((tran == null || tran != exec.getSession())){
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if(useExec){exec.start();}
      // intermediateAbort rolls back the pending changes in the long session. This covers URL and
      // login values written by the populators, and a new server entity created by showDlg that
      // was never committed.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      Widget.addCommandResponseSafe((this.getWidget((String)ParameterUtil.getParameterString("editTeamcityServerDlg"))), HtmlDialog.setVisible((this.getWidget((String)ParameterUtil.getParameterString("editTeamcityServerDlg"))).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    } catch(Throwable ex){
      if (useExec){
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {throw (RuntimeException)ex;};
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  // Opens the dialog for a given server, or for a new one when _server is null. _onSave is called
  // only after a save has been checked and committed.
  public void showDlg(Entity _server, _FunctionTypes._void_P1_E0<? super Entity> _onSave) {
    ITransactionExecutor exec = this.executor;
    TransientStoreSession tran = exec.getThreadSession();
    boolean useExec;
    if((tran == null || tran != exec.getSession())){
      tran = exec.prolog();
      useExec = true;
    } else {
      useExec = false;
    }
    try {
      if(useExec){exec.start();}
      // Aborting first clears any uncommitted edits from an earlier opening of the dialog. Without
      // this, a dialog closed after a failed save would carry those values into the new session.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // EntityOperations.equals is used for the null check. A new entity created here exists only
      // in the open session until save commits it, or cancel or the next showDlg aborts it.
      if (EntityOperations.<Entity>equals(_server, (Entity)null)) {
        _server = TeamcityServerImpl.constructor(null);
      }
      // Both variables must be set before HtmlTemplate.load, because loading renders the template
      // and renderTemplate reads "server" for its input values.
      this.getTemplateVariables().put("server", _server);
      this.getTemplateVariables().put("onSave", _onSave);
      // The commands run in order: render and insert the template, make the dialog visible, then
      // focus the URL input. Focusing before the template is loaded would target an element that
      // does not exist yet.
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe((this.getWidget((String)ParameterUtil.getParameterString("editTeamcityServerDlg"))), HtmlDialog.setVisible((this.getWidget((String)ParameterUtil.getParameterString("editTeamcityServerDlg"))).getWidgetId(), true));
      Widget.addCommandResponseSafe((this.getWidget((String)ParameterUtil.getParameterString("serverUrl"))), HtmlTextComponent.focus((this.getWidget((String)ParameterUtil.getParameterString("serverUrl"))).getWidgetId()));
    } catch(Throwable ex){
      if (useExec){
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {throw (RuntimeException)ex;};
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  // Factory used when this template is embedded in another one being rendered. If the parent
  // already has a child component under templateName from an earlier render, that instance is
  // reused, along with its template variables such as "server" and "onSave".
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if(currentTemplateComponent!=null){
      // A new child is created only when none is cached. It is linked to the current component as
      // parent and has no action controller of its own.
      templateComponent = (TemplateComponent) builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      // With no component being rendered, a standalone root instance is created with the default
      // template name, and the templateName argument is not used.
      templateComponent = new EditTeamcityServerDialog_HtmlTemplateComponent();
    }
    // The parameters are replaced on every call, so a reused child always renders with the
    // parameters from the current render.
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
