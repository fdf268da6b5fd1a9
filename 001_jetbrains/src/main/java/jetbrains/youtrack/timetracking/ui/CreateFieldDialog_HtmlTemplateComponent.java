/*
 * Renders and drives a dialog that asks for a name and creates a new period-type custom field
 * under it. showDlg stores a callback, prefills the name unless a CustomFieldPrototype with that
 * name already exists, loads the template, shows the dialog and focuses the name input.
 * renderTemplate writes the dialog markup and binds the text input, so posted text is written back
 * into the name field. The OK button and the methodCall_save event run save, which builds the
 * prototype, gets the project's custom field for it and hands that field to the stored callback.
 * Cancel, the close link and methodCall_close only hide and unload the dialog. save relies on
 * showDlg having set the callback first.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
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
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CreateFieldDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Each constructor passes its arguments through to TemplateComponent, with null for the
   * controller or parent that is not given.
   */
  public CreateFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CreateFieldDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CreateFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CreateFieldDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The two constructors without a template name always use "CreateFieldDialog". The other
   * constructors take the name from the caller.
   */
  public CreateFieldDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CreateFieldDialog", templateParameters);
  }

  public CreateFieldDialog_HtmlTemplateComponent() {
    super(null, null, "CreateFieldDialog");
  }

  /**
   * Registers five handlers. Two of them run save (the ok button click and the methodCall_save
   * path), and three run close (the cancel click, the closeDialog click and the methodCall_close
   * path). Widget click handlers get a closure, while the path handlers override handle directly.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("ok").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        CreateFieldDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        CreateFieldDialog_HtmlTemplateComponent.this.close();
      }
    }));
    addEventHandler(new TemplateEventHandler(this.getWidget("closeDialog").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        CreateFieldDialog_HtmlTemplateComponent.this.close();
      }
    }));
    // Path-based handlers are keyed by getEventPath rather than by a widget event name, so they
    // fire on the named method-call event instead of a click.
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_close")) {
      public void handle() {

        CreateFieldDialog_HtmlTemplateComponent.this.close();
      }
    });
    addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {

        CreateFieldDialog_HtmlTemplateComponent.this.save();
      }
    });
  }

  /**
   * The root element id comes from the "id" request parameter and defaults to the full labeled
   * input name of "createField". The same id becomes the refresh element id. When tryRenderHidden
   * handles the render it returns true, and nothing else is written.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createField"));
    this.setRefreshElementId(id);
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    // Each widget element gets a cn attribute holding its ref path and an id built through
    // checkId. The labels used here (createField, getFocus, closeDialog, nullLabel, name, ok,
    // cancel) must match the labels that initEventHandlers, showDlg and close look up.
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("createField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id is HTML-escaped before it goes into the attribute, as are all the other element ids
    // below.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("createField"))));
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
    // This anchor has a focus class and a void href but no visible content.
    builderContext.append(" href=\"javascript:void(0)\"></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeDialog"))));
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
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateFieldDialog.Create_period_field", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // The label uses the same cn, template-attribute and checked-id pattern as the other widgets.
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullLabel"))));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("CreateFieldDialog.New_field_name", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input's name attribute is the HTML-escaped result of reading the posted parameter for
    // this component's "name" input.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("name"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // registerInputValue binds the name field to this input. The populator copies the posted
    // String back into name, and this is how typed text reaches save. The rendered value is
    // whatever registerInputValue returns from the current name and the posted parameter.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(this.name, new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> __bv = _bv;
        CreateFieldDialog_HtmlTemplateComponent.this.name = __bv.getParameterValue(String.class);
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), true), false)));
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The south block holds the OK and Cancel buttons. Their cn labels "ok" and "cancel" are the
    // widgets whose click events initEventHandlers maps to save and close.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ok"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ok"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    // Button captions come from localizedMsg as plain strings and are escaped, unlike the title
    // and label, which the localizer writes itself.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.OK")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    // The decrease/indent/close-tag steps that follow unwind the nesting opened above, one level
    // each. The counts must stay paired with the increaseIndent calls, or the indentation of later
    // output shifts.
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
   * Set only by showDlg. save calls it with the project custom field built from the new prototype.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Starts as the default name, or null when that name is taken, and is then overwritten by the
   * input's populator with the posted text.
   */
  private String name;

  public void showDlg(_FunctionTypes._void_P1_E0<? super Entity> onSave, String defaultName) {
    this.onSave = onSave;
    // Queries CustomFieldPrototype entities whose name property equals defaultName. For example,
    // if a prototype named "Spent time" exists and defaultName is "Spent time", the query is
    // non-empty, so name becomes null instead of the taken default.
    boolean defaultNameInUse = !QueryOperations.isEmpty(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", defaultName)));
    this.name = defaultNameInUse ? null : defaultName;
    // The template load command is queued before the visibility and focus commands that address
    // its createField and name widgets.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    // Shows the dialog by sending a setVisible(true) command for the createField widget's id.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("createField")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("createField")).getWidgetId(), true));
    // Focuses the name text input so the user can type right away.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("name")), HtmlTextComponent.focus(this.getWidget(ParameterUtil.getParameterString("name")).getWidgetId()));
  }

  private void close() {
    // Reverses showDlg: the dialog is hidden first, and then the template is unloaded.
    Widget.addCommandResponseSafe(this.getWidget(ParameterUtil.getParameterString("createField")), HtmlDialog.setVisible(this.getWidget(ParameterUtil.getParameterString("createField")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  private void save() {
    // Creates the prototype from the current name, using the periodFieldType bean as the field
    // type.
    Entity prototype = CustomFieldPrototypeImpl.constructor(this.name, (PeriodFieldType) ServiceLocator.getBean("periodFieldType"));
    // Flushes before getProjectCustomField so the new prototype is written to the store before it
    // is used to get the project's field.
    DnqUtils.getCurrentTransientSession().flush();
    // The "project" template parameter is cast to Entity. The component must have been created
    // with that entry in its template parameters.
    Entity projectCustomField = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getProjectCustomField((Entity) this.getTemplateParameters().get("project"), prototype);
    // The callback runs before the second flush, so any entities it changes are flushed in the
    // same step as the project field.
    this.onSave.invoke(projectCustomField);
    DnqUtils.getCurrentTransientSession().flush();
    // The dialog closes only after both flushes and the callback have completed.
    this.close();
  }
}
