/*
 * Renders and drives a modal dialog for choosing the sample data (an issue, a project and two
 * flags) used when testing notification templates. A caller opens it with showDlg, which stores
 * the data holder and an optional callback before loading the template, showing the dialog and
 * focusing the issue field. renderTemplate emits the dialog markup, and it reads the data holder
 * for the initial issue id, project and checkbox states. Client events are routed by
 * initEventHandlers: save, cancel, issue-id suggestions, and loading the project combobox. save
 * writes the chosen issue and project back into the same holder only when the typed id resolves to
 * an issue, then closes the dialog and runs the callback.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.service.IssueService;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * The dataBuilder and onSave fields are set together by showDlg, and renderTemplate and save both
 * read dataBuilder afterwards.
 */
public class TestDataSettings_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Shared by rendering and saving: renderTemplate reads it for the initial issue, project and
   * both checkbox states, and the checkbox populators and save write into it. It is dereferenced
   * without a null check, so showDlg must run before any render or save.
   */
  private TestDataBuilder dataBuilder;
  /**
   * Optional callback run at the end of a successful save; it may be null, and save checks for
   * that before invoking it.
   */
  private _FunctionTypes._void_P0_E0 onSave;

  /**
   * The six constructors only forward to TemplateComponent and differ in which of action
   * controller, parent, template name and parameters are supplied; any part not given is passed as
   * null.
   */
  public TestDataSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public TestDataSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public TestDataSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public TestDataSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * These last two constructors fix the template name to "TestDataSettings" and have neither
   * controller nor parent.
   */
  public TestDataSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "TestDataSettings", templateParameters);
  }

  public TestDataSettings_HtmlTemplateComponent() {
    super(null, null, "TestDataSettings");
  }

  /**
   * Registers four handlers, so only these client events reach this component: the combobox Load
   * event plus three method-call events bound to save, cancel and suggestAndCheckIssueId.
   */
  protected void initEventHandlers() {
    // The Load event of the project combobox gets back a script rather than data: the string built
    // by getprojectSelectorData is sent as a JavaScript eval response, and that script pushes the
    // list into the widget.
    addEventHandler(new TemplateEventHandler(getWidget("projectSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getprojectSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      public void handle() {
        save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      public void handle() {
        cancel();
      }
    });
    // The typed text and caret position arrive under the "__param__" prefixed names, which differ
    // from the "prefix" and "skip" names read by the Load handler above.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_suggestAndCheckIssueId")) {
      public void handle() {
        // caretPos is an int parameter, so the Integer read from the event is unboxed at this
        // call.
        suggestAndCheckIssueId(ControllerOperations.<String>getEventParameter("__param__prefix", String.class), ControllerOperations.<Integer>getEventParameter("__param__caretPos", Integer.class));
      }
    });
  }

  /**
   * Builds the dialog as nested divs: a tools bar with a focus anchor and close link, a title, a
   * centre area holding the issue field, the project combobox and two checkboxes, and a bottom
   * area with the OK button. Each labelled element gets a cn ref path, template parameter
   * attributes and an id derived from its input name.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from an "id" parameter, falling back to the component's full labeled
    // input name for "testDataDlg". It is recorded as the refresh element before tryRenderHidden
    // runs, so both cases use the same id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testDataDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, nothing of the dialog body is emitted.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("testDataDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("testDataDlg"))));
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeTestDataLink"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeTestDataLink"))));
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
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.Test_data_settings", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 2\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueIdLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueIdLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute uses the same id lookup as the input's id attribute, so clicking
    // the label targets the issue input.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueId")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.Issue", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The posted field name is derived from the same labeled input name that save later reads
    // through getLabeledInputValue.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueId"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("issueId"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueId"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input pr-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The shown value is whatever registerInputValue returns for the issue's id from dataBuilder,
    // given the posted "issueId" parameter as well. The issue is resolved to its IssueImpl
    // persistent class instance before getId is called, and the result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((((IssueImpl) DnqUtils.getPersistentClassInstance(dataBuilder.getIssue(), "Issue")).getId(dataBuilder.getIssue()))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("issueId"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.usage_example_issue_summary", builderContext, new Object[]{HtmlStringUtil.html("${issue.summary}")});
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
    builderContext.appendNewLine();
    // The two script lines are written into the "__JAVASCRIPT_CONTENT__" content block opened here
    // and closed by endContentBlock, not among the markup.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // Turns on the watcher of the issue-id widget and passes 250 to setWatcherDelay. The widget id
    // is escaped as a JavaScript string literal because it is placed inside quotes in generated
    // script.
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueId"))));
    builderContext.append("\", []).attachWatcher(true);");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "issueId"))));
    builderContext.append("\", []).setWatcherDelay(250);");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
    builderContext.append(" style=\"position: relative;z-index: 2\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectSelectorLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelectorLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.Project", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The project value is registered once, from dataBuilder's project and the posted
    // "projectSelector" parameter. The result is reused for the _valueId attribute, the inner
    // input's class, its text and its valueId, so all four agree.
    final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(dataBuilder.getProject()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"))));
    builderContext.append("\"");
    // customClass and _valueId are emitted on the outer combobox div; _valueId carries the same
    // converted string as the inner input's valueId.
    builderContext.append(" class=\"combobox pr-combobox\" customClass=\"pr-combobox\" _valueId=\"");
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectSelector"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null project marks the inner input with the "empty" class, matching the styleClass "empty"
    // given to the leading entry in getprojectSelectorData's list.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // With no project the text is the localized "TestDataSettings.No_project" message. Otherwise
    // it is the project's "name" property, with IssueFolderImpl.getNullName() as the default
    // passed to PrimitiveAssociationSemantics.get. Either way the text is HTML-escaped.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataSettings.No_project", builderContext) : (new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, IssueFolderImpl.getNullName());
      }
    }).invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Arrow anchor beside the input wrapper, inside the combobox div.
    builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.usage_example_project_name", builderContext, new Object[]{HtmlStringUtil.html("${project.name}")});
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
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset-pair jt-fs-pair-right pr-setting-checkbox\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("initN"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("initN"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("initN"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // The checkbox is rendered checked only when InputUtil.toBoolean of the registered value is
    // true. The BoundValue starts from dataBuilder.getInitialNotification() and the posted "initN"
    // parameter.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(dataBuilder.getInitialNotification(), new ValuePopulator() {
      // This populator is the only path by which a posted "initN" value reaches dataBuilder: it
      // converts the bound parameter to a boolean and passes it to setInitialNotification.
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        dataBuilder.setInitialNotification(typedValue.<Boolean>getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("initN"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("initNLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("initNLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"pr-settings-checkbox-label\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("initN")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.initial_notification", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset-descr pr-settings-checkbox-descr\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.if_selected_template_is_used_for_the_first_notification_about_an_issue_usage_example_{0}", builderContext, new Object[]{HtmlStringUtil.html("${init_notification}")});
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset-pair jt-fs-pair-right pr-setting-checkbox\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viaD"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viaD"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viaD"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // Same pattern as "initN", bound to getOnlyViaDuplicate and the posted "viaD" parameter.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(dataBuilder.getOnlyViaDuplicate(), new ValuePopulator() {
      // Writes the posted "viaD" state back through setOnlyViaDuplicate after converting it to a
      // boolean.
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> typedValue = (BoundValue<Boolean>) boundValue;
        dataBuilder.setOnlyViaDuplicate(typedValue.<Boolean>getParameterValue(boolean.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viaD"), true), false))) {
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("viaDLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viaDLabel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"pr-settings-checkbox-label\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("viaD")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.via_duplicate", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" class=\"jt-fieldset-descr pr-settings-checkbox-descr\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("TestDataSettings.if_notification_has_been_sent_due_to_a_change_in_a_duplicate_issue_usage_example_{0}", builderContext, new Object[]{HtmlStringUtil.html("${only_via_duplicate}")});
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The bottom area holds only the OK button, right-aligned by the inline style.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("okButton"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("okButton"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    // The button caption uses the shared "General.OK" key and, unlike the other messages, is
    // fetched as a string and HTML-escaped before appending.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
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
   * The order matters: both fields are assigned before HtmlTemplate.load is queued, because
   * rendering dereferences dataBuilder. Then the dialog's setVisible(true) response and the issue
   * field's focus response are queued, in that order, as command responses.
   */
  public void showDlg(TestDataBuilder dataBuilder, _FunctionTypes._void_P0_E0 onSave) {
    this.onSave = onSave;
    this.dataBuilder = dataBuilder;
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // Each widget is looked up by name through ParameterUtil.getParameterString, the same lookup
    // used in save and cancel, so they address the same dialog and field.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("testDataDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("testDataDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("issueId")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("issueId")).getWidgetId()));
  }

  /**
   * Only the issue id gates the save. If check returns null it has already queued a highlight on
   * the issue field, and the dialog stays open with dataBuilder and onSave untouched.
   */
  public void save() {
    // The raw posted issue id text is read from the issueId widget's labeled input and handed to
    // check.
    Entity issue = check(ControllerOperations.<String>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("issueId")).getWidgetId(), String.class));
    if (!EntityOperations.equals(issue, null)) {
      // The issue is written first, then the project is taken as posted from the combobox and
      // converted to an Entity. The dialog is then hidden and unloaded, and the callback runs
      // last, so it sees the updated dataBuilder.
      dataBuilder.setIssue(issue);
      // The posted combobox value is converted to an Entity through getLabeledInputValue.
      dataBuilder.setProject(ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("projectSelector")).getWidgetId(), Entity.class));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("testDataDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("testDataDlg")).getWidgetId(), false));
      Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
      // A null callback is allowed; the save still updates dataBuilder and closes the dialog.
      if (onSave != null) {
        onSave.invoke();
      }
    }
  }

  /**
   * Hides and unloads the dialog exactly as a successful save does, but writes nothing to
   * dataBuilder and does not run onSave. Any posted checkbox changes are therefore not copied by
   * this method.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("testDataDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("testDataDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Answers the issue-id watcher with a suggest command for the same widget, echoing the prefix
   * and caret position. It passes at most the first 15 items of
   * IssueService.getIssueSuggestions(prefix, null, null), as cut by take(15).
   */
  private void suggestAndCheckIssueId(String prefix, int caretPos) {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("issueId")), HtmlTextComponent.suggest(getWidget(ParameterUtil.getParameterString("issueId")).getWidgetId(), prefix, caretPos, Sequence.fromIterable(IssueService.getIssueSuggestions(prefix, null, null)).take(15)));
  }

  /**
   * Resolves the typed text to an issue and, on failure, queues a highlight on the issue field
   * carrying the localized "TestDataSettings.Not_valid_issue_id" message. The issue, or null, is
   * returned so save can decide whether to go on.
   */
  private Entity check(String issueId) {
    // Surrounding whitespace is trimmed before lookup, so " X-1 " is looked up as "X-1". A null id
    // is passed on as null instead of being trimmed.
    final Entity issue = IssueImpl.fromId((issueId == null ? null : issueId.trim()));
    if (EntityOperations.equals(issue, null)) {
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("issueId")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("issueId")).getWidgetId(), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataSettings.Not_valid_issue_id")));
    }
    return issue;
  }

  // Builds the script that fills the project combobox with the projects the current user can read
  public String getprojectSelectorData(String prefix, final Integer skip) {
    // The project list is computed once per call and captured by the builder closure below.
    final Iterable<Entity> records = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(Permission.READ_PROJECT, CurrentUserResidence.getResident());
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window starts as the whole result: from is 0 and to equals the full count, so the loop
    // below walks every record. The values live in Wrappers holders because the anonymous builder
    // class assigns to them.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        // The output is a script that builds an array literal named a and then passes it to the
        // widget's update call.
        builderContext.append("var a = [");
        boolean first = true;
        // A leading "empty" choice, with an empty id and the "empty" style class, is added only
        // when the localized No_project text is non-null and non-empty. Adding it clears first so
        // the next entry is preceded by a comma.
        String emptyValue = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("TestDataSettings.No_project", builderContext);
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        // Same labelling rule as the combobox text in renderTemplate: the project's name, with
        // IssueFolderImpl.getNullName() as the default.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity it) {
            return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, IssueFolderImpl.getNullName());
          }
        };
        int count = 0;
        // Skipping from.value, here 0, then stopping at to.value records bounds the emitted
        // entries to the window set up above.
        Iterator<Entity> iter = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.skip(records, from.value))).iterator();
        // count is checked against to before each next(), so at most to.value entries are written.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // The first flag makes the comma act as a separator. For example, with a non-empty empty
          // text and two projects the array gets three entries joined by two commas; with an empty
          // text and no projects it stays [].
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Name and id are both escaped as JavaScript string literals because each is placed
          // inside double quotes. The id is the string form from the typeConvertManager bean, the
          // same kind of converted value the combobox holds in valueId.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain after the window, size is capped at to. Otherwise the real total is
        // known: for example, from 0 and 3 records written gives size 3, to 3 and exactSize true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        // The array is closed, then the update call is emitted on the global found by the
        // projectSelector widget's id, so the eval response from the Load handler refills that
        // combobox.
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id is escaped as a JavaScript string literal because it sits inside the
        // quotes of the findGlobal call.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectSelector"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    // The built script is returned as a string; initEventHandlers wraps it in an eval response for
    // the client.
    return data;
  }
}
