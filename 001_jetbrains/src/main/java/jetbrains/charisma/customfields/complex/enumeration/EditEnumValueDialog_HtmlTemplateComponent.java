/*
 * Renders and drives a modal dialog that edits one enumeration value: a name input, a description
 * textarea and a nested style selector that holds its color index. showDlg stores the entity, its
 * bundle and a save callback, then queues commands to load the template, show the dialog and focus
 * the name field. renderTemplate writes the HTML, filling the inputs from the stored entity, and
 * doBuildComponentTree builds the same selector child without writing output. Clicks on Save or
 * Cancel, and the methodCall_save or methodCall_cancel events, reach save and cancel. save creates
 * the element if no entity was given, writes the three fields, commits, hides and unloads the
 * dialog, then runs the callback.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldStyleSelector_HtmlTemplateComponent;
import jetbrains.exodus.util.StringHashMap;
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

public class EditEnumValueDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Callback that receives the saved entity; only showDlg sets it, and save invokes it without a
   * null check, so showDlg must run before save.
   */
  private _FunctionTypes._void_P1_E0<? super Entity> onSave;

  /**
   * Entity being edited; null means "create new": rendering then fills the inputs with empty
   * strings, and save creates the element in bundle.
   */
  private Entity value;
  /**
   * Owner used only when value is null, to create the new element through its EnumFieldsBundle
   * persistent class.
   */
  private Entity bundle;

  /**
   * The constructors differ only in which controller, parent, template name and parameters reach
   * the base class; an omitted controller or parent is passed as null, and the no-name forms use
   * the fixed name EditEnumValueDialog.
   */
  public EditEnumValueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditEnumValueDialog", templateParameters);
  }

  public EditEnumValueDialog_HtmlTemplateComponent() {
    super(null, null, "EditEnumValueDialog");
  }

  /**
   * Registers four handlers: clicks on the saveValue and cancelValue widgets, plus the named event
   * paths methodCall_save and methodCall_cancel. A button click and a method-call event therefore
   * run the same save or cancel.
   */
  @Override
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancelValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        EditEnumValueDialog_HtmlTemplateComponent.this.cancel();
      }
    }));

    addEventHandler(new TemplateEventHandler(getWidget("saveValue").getEventName("click"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        EditEnumValueDialog_HtmlTemplateComponent.this.save();
      }
    }));

    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        EditEnumValueDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditEnumValueDialog_HtmlTemplateComponent.this.cancel();
      }
    });

  }

  /**
   * Writes the dialog markup into builderContext; each increaseIndent must be matched by a
   * decreaseIndent when its element closes, otherwise the indentation of everything after it
   * shifts. The id comes from the "id" parameter, or else from the labeled name of editValueDlg.
   */
  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editValueDlg"));
    // The refresh target is set before tryRenderHidden so that it is known even when that call
    // ends rendering early.
    setRefreshElementId(id);
    // When the hidden render succeeds, nothing else is written, and the fields and style selector
    // child are not touched.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    // This outer div is the editValueDlg widget whose visibility showDlg, save and cancel switch;
    // its cn ref path and escaped id let those commands find it.
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editValueDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editValueDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-tools\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Tool strip: a focus anchor and a close anchor, each with its own cn ref path and checked,
    // escaped id.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditBuildDlg"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditBuildDlg"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\">&nbsp;</a>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Enum Value</div>");
    builderContext.appendNewLine();

    // Body layout: a wrapper with a 73% center column for the name and description, and a 27% east
    // column for the style selector; the buttons follow in a south region.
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
    builderContext.append("<div class=\"jt-bl-wrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-bl-center\" style=\"width: 73%\">");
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // The label's for attribute uses the same "id" parameter or labeled name of valueName as the
    // input below, so it refers to that input.
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName")));
    builderContext.append("\">Name</label>");
    builderContext.appendNewLine();

    // The input's name is the posted labeled name of valueName; save reads the submitted text back
    // through that widget's id.
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The shown text is registered with the component as an InputValue. Its value is the entity's
    // name, or an empty string when value is null, along with any posted value for the field, and
    // the result is HTML-escaped. For example, an entity named A&B is written as A&amp;B inside
    // the quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((EntityOperations.equals(value, null) ? "" : (String) PrimitiveAssociationSemantics.get(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "name", String.class, null)))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueDescriptionLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescriptionLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription")));
    builderContext.append("\">Description</label>");
    builderContext.appendNewLine();

    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueDescription"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(">");
    // When the entity has no description, the field starts empty, like the name field. The
    // result is HTML-escaped.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(((EntityOperations.equals(value, null) ? "" : (String) PrimitiveAssociationSemantics.get(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "description", String.class, null)))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueDescription"), true), false)));
    builderContext.append("</textarea>");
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
    builderContext.append("<div class=\"jt-bl-east\" style=\"width: 27%\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // Style selector column: the nested FieldStyleSelector component is rendered in place.
    builderContext.appendIndent();

    // The child gets the entity's colorIndex as its "index" parameter, with 0 as the default when
    // the property has no value.
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("index", ((Integer) PrimitiveAssociationSemantics.get(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "colorIndex", Integer.class, 0)));

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "FieldStyleSelector";

      // A child kept from the previous render is reused with fresh parameters, so the selector
      // component survives re-rendering. A new one is created with this dialog as parent only when
      // none exists.
      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent == null) {
        childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      } else {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      }
    } else {
      // With no current component, a standalone selector is created and given the same parameters.
      childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent();
      childTemplateComponent.setTemplateParameters(childTemplateParameters);
    }
    // save later fetches this child from the children map by the key FieldStyleSelector, which is
    // the template name it is registered under below. The name and the registration must stay the
    // same.
    childTemplateComponent.setRefName("FieldStyleSelector");
    TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent1 != null) {
      currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    }
    // The child writes its markup into the same builderContext, at the current indentation.
    TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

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

    // Button bar: the cn ref paths saveValue and cancelValue are the widgets whose click events
    // initEventHandlers binds.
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
   * Builds the component tree without writing HTML, repeating the selector setup from
   * renderTemplate, so the FieldStyleSelector child that save reads exists. Here the child is
   * registered only when a current component exists; otherwise a standalone selector is built from
   * the parameter map alone.
   */
  protected void doBuildComponentTree(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    Map<String, Object> childTemplateParameters = new StringHashMap<Object>();
    childTemplateParameters.put("index", ((Integer) PrimitiveAssociationSemantics.get(((EditEnumValueDialog_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).value, "colorIndex", Integer.class, 0)));

    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent childTemplateComponent;
    if (currentTemplateComponent != null) {
      String childTemplateName = "FieldStyleSelector";

      childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
      if (childTemplateComponent != null) {
        childTemplateComponent.setTemplateParameters(childTemplateParameters);
      } else {
        childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
      }

      currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
    } else {
      childTemplateComponent = new FieldStyleSelector_HtmlTemplateComponent(childTemplateParameters);
    }
    TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
  }

  /**
   * Order matters: the entity must exist before its fields are set, the commit comes before the UI
   * commands and the callback, and the callback gets whichever entity was written.
   */
  public void save() {
    Entity valueToSave = value;
    // No entity was given, so a new element is created in bundle with an empty name. The values
    // read just below overwrite that empty name.
    if (EntityOperations.equals(valueToSave, null)) {
      EnumFieldsBundleImpl bundleImpl = DnqUtils.<EnumFieldsBundleImpl>getPersistentClassInstance(bundle, "EnumFieldsBundle");
      valueToSave = bundleImpl.createElement("", bundle);
    }

    // Name and description come from the submitted values of the valueName and valueDescription
    // widgets. The color index is read from the selector child's "index" template parameter, so
    // the selector must keep the chosen index there.
    PrimitiveAssociationSemantics.set(valueToSave, "name", ControllerOperations.getLabeledInputValue(this.<Widget>getWidget(ParameterUtil.getParameterString("valueName")).getWidgetId(), String.class), String.class);
    PrimitiveAssociationSemantics.set(valueToSave, "description", ControllerOperations.getLabeledInputValue(this.<Widget>getWidget(ParameterUtil.getParameterString("valueDescription")).getWidgetId(), String.class), String.class);
    PrimitiveAssociationSemantics.set(valueToSave, "colorIndex", (Integer) (TemplateComponent.<FieldStyleSelector_HtmlTemplateComponent>getChildrenTemplateComponents(this).get("FieldStyleSelector").getTemplateParameters().get("index")), Integer.class);

    // Persists the changes in the current transient session before the dialog closes and the
    // callback runs, so the callback sees the stored values.
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    // hide the dialog and unload the template
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("editValueDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editValueDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));

    // do passed action
    this.onSave.invoke(valueToSave);
  }

  /**
   * Closes the dialog without reading inputs, creating an element or committing, so the stored
   * entity stays as it was.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("editValueDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editValueDlg")).getWidgetId(), false));
    Widget.addCommandResponseSafe(this, HtmlTemplate.unload(this));
  }

  /**
   * Stores the entity, bundle and callback first, so the next render and save use them; passing
   * null as newValue makes save create a new element in newBundle. The commands are then queued in
   * this order: load the template, show editValueDlg, focus valueName.
   */
  public void showDlg(Entity newValue, Entity newBundle, _FunctionTypes._void_P1_E0<? super Entity> newOnSave) {
    value = newValue;
    bundle = newBundle;
    onSave = newOnSave;

    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("editValueDlg")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editValueDlg")).getWidgetId(), true));
    Widget.addCommandResponseSafe(this.<Widget>getWidget(ParameterUtil.getParameterString("valueName")), HtmlTextComponent.focus(getWidget(ParameterUtil.getParameterString("valueName")).getWidgetId()));
  }

}
