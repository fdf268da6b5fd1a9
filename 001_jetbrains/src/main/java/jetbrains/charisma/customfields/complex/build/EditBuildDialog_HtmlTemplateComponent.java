/*
 * Server-side dialog for adding or changing one build of a builds bundle. A caller runs showDlg
 * with the build, or null, together with the bundle and a callback. showDlg stores them and queues
 * commands that load the template, show the dialog and focus the name input. renderTemplate writes
 * a panel whose name and assemble date inputs are prefilled from the build. initEventHandlers
 * routes the Save and Cancel clicks to save and cancel. save writes the inputs to an existing or
 * new entity, commits, closes the dialog and then calls the callback. The fields value, bundle and
 * onSave carry state between these calls, so showDlg must come before save.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Dialog for creating or editing a build of a builds bundle: its name and assemble date.
 */
public class EditBuildDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Pattern shared by formatDate and parseDate. A new SimpleDateFormat is made on each call
   * because instances are not thread-safe and must not be shared.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd";
  /**
   * Called by save with the stored entity. When value is null the dialog creates a new element in bundle.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Set by showDlg; renderTemplate reads it to prefill the inputs, and save uses it as the entity
   * to update.
   */
  private Entity value;
  /**
   * Read only by save, and only when value is null, as the bundle that receives the new build.
   */
  private Entity bundle;

  /**
   * The constructors differ only in what they forward to TemplateComponent; the two shortest fix
   * the template name EditBuildDialog.
   */
  public EditBuildDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditBuildDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditBuildDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditBuildDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditBuildDialog", templateParameters);
  }

  public EditBuildDialog_HtmlTemplateComponent() {
    super(null, null, "EditBuildDialog");
  }

  /**
   * The click events of the saveValue and cancelValue widgets go to save and cancel; these widget
   * names must match the cn paths rendered for the two buttons.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("saveValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditBuildDialog_HtmlTemplateComponent.this.save();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("cancelValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditBuildDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The dialog element id is built from the labeled name editDlg and registered as the refresh
    // target before any markup is written.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDlg"));
    setRefreshElementId(id);
    // When tryRenderHidden reports true, rendering ends here and no dialog markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editDlg"));
    builderContext.append("\"");
    // Each element that carries a cn reference also gets the template-parameter attributes, here
    // and on every input and button below.
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // Ids and input names are HTML-escaped before they are placed in attributes.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Build</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\">");
    builderContext.append("<label for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f_name")));
    builderContext.append("\">Name</label>");
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f_name"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("f_name"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f_name"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\" type=\"text\" value=\"");
    // Prefill: an empty string for a new build, otherwise the stored name with "" as default. The
    // posted f_name value is also passed to registerInputValue, whose result is what gets written.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>((EntityOperations.equals(value, null) ? "" : (String) PrimitiveAssociationSemantics.get(((EditBuildDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "name", String.class, ""))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f_name"), true), false)));
    builderContext.append("\"/>");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\">");
    builderContext.append("<label for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f_assembleDate")));
    builderContext.append("\">Assemble date</label>");
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f_assembleDate"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("f_assembleDate"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f_assembleDate"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\" type=\"text\" placeholder=\"yyyy-MM-dd\" value=\"");
    // Prefill: the stored assembleDate turned into yyyy-MM-dd text by formatDate, or an empty
    // string when no date is stored; registerInputValue decides as for the name.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(formatDate((Long) PrimitiveAssociationSemantics.get(((EditBuildDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "assembleDate", Long.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("f_assembleDate"), true), false)));
    builderContext.append("\"/>");
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\" style=\"text-align: right\">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Save and Cancel buttons; their cn paths saveValue and cancelValue are the widgets that
    // initEventHandlers listens to.
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveValue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">Save</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelValue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button btn\"");
    builderContext.append(">Cancel</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  public void save() {
    // Start from the edited build. When showDlg was given null, a new build is created in bundle
    // through the BuildsBundle persistent class, named from the f_name input.
    Entity valueToSave = value;
    if (EntityOperations.equals(valueToSave, null)) {
      valueToSave = DnqUtils.<BuildsBundleImpl>getPersistentClassInstance(bundle, "BuildsBundle").createElement((String) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("f_name")).getWidgetId(), String.class), bundle);
    }
    // The name is written again even for a new build, so both paths take the name from the same
    // input.
    PrimitiveAssociationSemantics.set(valueToSave, "name", ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("f_name")).getWidgetId(), String.class), String.class);
    // The date text goes through parseDate, so blank or unreadable text stores null and clears a
    // date that was set before.
    PrimitiveAssociationSemantics.set(valueToSave, "assembleDate", parseDate((String) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("f_assembleDate")).getWidgetId(), String.class)), Long.class);
    // Commits the changes before the dialog closes and before onSave runs, so the callback
    // receives an entity that is already written.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    // Hides the dialog and then unloads the template, the same pair of commands that cancel sends.
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("editDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
    // Runs last, after the commit and the close commands, with either the updated build or the
    // newly created one.
    this.onSave.invoke(valueToSave);
  }

  /**
   * Closes without writing anything: the inputs are dropped and onSave is not called.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("editDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Opens the dialog for newValue, or to create a new element of newBundle when newValue is null.
   */
  public void showDlg(Entity newValue, Entity newBundle, _FunctionTypes._void_P1_E0<? super Entity> newOnSave) {
    // The target and callback are stored before any command is queued, because renderTemplate and
    // save both read these fields.
    value = newValue;
    bundle = newBundle;
    onSave = newOnSave;
    // Commands are queued in order: load the template, make the editDlg dialog visible, then focus
    // the name input.
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("editDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("f_name")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("f_name")).getWidgetId()));
  }

  /**
   * Dates are edited as yyyy-MM-dd text; an empty or unreadable text clears the date.
   */
  private static String formatDate(Long date) {
    // new Date(date) reads the Long as milliseconds since the epoch; the server's default time
    // zone decides which day is printed.
    return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(new Date(date));
  }

  /**
   * Blank text, meaning null, empty or only spaces, returns null before any parsing.
   */
  private static Long parseDate(String text) {
    if (text == null || text.trim().length() == 0) {
      return null;
    }
    try {
      // Trimmed text is parsed in the server's default time zone into epoch milliseconds, matching
      // formatDate. Parsing is lenient, so an out-of-range month rolls over instead of failing.
      // Text after a valid date is ignored.
      return new SimpleDateFormat(DATE_FORMAT).parse(text.trim()).getTime();
    } catch (ParseException e) {
      return null;
    }
  }
}
