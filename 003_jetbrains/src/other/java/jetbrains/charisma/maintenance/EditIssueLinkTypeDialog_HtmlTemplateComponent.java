/*
 * Renders and drives a modal dialog that edits one issue link type entity, kept under the template
 * variable "ilt" together with an "onSave" callback. showDlg stores both (creating a new entity
 * when none is given), then queues refresh, load and show commands plus a script that focuses the
 * name field. renderTemplate builds the dialog HTML from that entity and registers four bound
 * inputs whose populators later write posted values back into it. Save and cancel are reached
 * through widget clicks or named method-call events. Both run in the component's transaction
 * executor, commit or abort the pending changes and hide the dialog. getTemplateComponent lets a
 * parent render reuse the existing child instance.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.EntityFieldHandler;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.DoNothingException;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.ITransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
import jetbrains.mps.webr.runtime.templateComponent.LongTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the dialog; all its state lives in the inherited template variables, so
 * showDlg must run before a render or save that reads "ilt" or "onSave".
 */
public class EditIssueLinkTypeDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Child-of-parent constructor with explicit parameters; no action controller is attached, so the
   * parent chain supplies it.
   */
  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Root constructor driven by an action controller, with no parent component.
   */
  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone root instance whose template name is fixed to "EditIssueLinkTypeDialog"; the
   * no-argument form below does the same without parameters and is what getTemplateComponent
   * builds when rendering has no current component.
   */
  public EditIssueLinkTypeDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssueLinkTypeDialog", templateParameters);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent() {
    super(null, null, "EditIssueLinkTypeDialog");
  }

  /**
   * Each action is wired twice: once to the click event of its button widget and once to a named
   * "methodCall_" event path, so either route ends in the same method. showDlg has only the
   * method-call route.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.save();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_save")) {
      public void handle() {

        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.save();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_cancel")) {
      public void handle() {

        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.cancel();
      }
    });
    this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_showDlg")) {
      public void handle() {

        // Both arguments come from event parameters named "__param___ilt" and "__param___onSave";
        // an absent or null ilt makes showDlg construct a new entity rather than fail.
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.showDlg((Entity) ControllerOperations.getEventParameter("__param___ilt", Entity.class), (_FunctionTypes._void_P1_E0) ControllerOperations.getEventParameter("__param___onSave", _FunctionTypes._void_P1_E0.class));
      }
    });
  }

  /**
   * save, cancel and showDlg all read this.executor, so it has to exist before any of them runs; a
   * LongTransactionExecutor is used here.
   */
  protected void createExecutor() {
    this.executor = new LongTransactionExecutor();
  }

  /**
   * No pre-render work; rendering depends only on the template variables set by showDlg.
   */
  protected void doBeforeRender(TBuilderContext builderContext) {
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The dialog root id is derived from the labeled input name "editIssLinkTypeDialog", the same
    // name save, cancel and showDlg use to find the widget they hide or show.
    String id = ParameterUtil.getParameterString("id", new Object[]{
      builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssLinkTypeDialog")
    });
    // Registering this id as the refresh target lets HtmlTemplate.refresh in showDlg replace
    // exactly this div.
    this.setRefreshElementId(id);
    // tryRenderHidden may emit a placeholder instead of the full markup; in that case nothing
    // below runs and no input values are registered.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries the component reference path, written on every element that has a
    // widget name so client code can map the element back to this component.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssLinkTypeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssLinkTypeDialog"))));
    builderContext.append("\"");
    // Fixed width and dialog classes; visibility is toggled later through HtmlDialog.setVisible
    // commands, not in this markup.
    builderContext.append(" class=\"jt-panel jt-dialog\"");
    builderContext.append(" style=\"width: 420px\"");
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
    // An empty anchor placed first in the toolbar; it is a focus target only and carries no event
    // handler here.
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append("></a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    // Close anchor in the toolbar; initEventHandlers binds no handler to it, only to the save and
    // cancel buttons.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditIssLinkTypeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditIssLinkTypeDialog"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">Edit Issue Link Type</div>");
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
    // The fields sit inside nested wrapper, center, panel and content divs, and each
    // increaseIndent has a matching decreaseIndent further down so the closing tags line up.
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute is built from the input's labeled name, the same value checkId
    // uses for the input's id below, so clicking the label focuses the input.
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")}));
    builderContext.append("\">Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input name is the full labeled name of "name"; posted values are matched back to the
    // bound value by this same parameter name.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"))));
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
    // The shown value is the entity's current "name", passed through registerInputValue together
    // with the request parameter name; the returned string is HTML-escaped into the value
    // attribute. The populator runs later, when posted values are applied, and fetches "ilt" again
    // from the template variables, so the entity must still be stored there at that point.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "name", String.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> boundValue = (BoundValue<String>) bv;
        PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "name", boundValue.getParameterValue(String.class), String.class);
        // Besides setting the property, the populator records a field binding keyed by entity id
        // and field name "name", tying this input to that entity field.
        boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt")).getId(), "name"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Outward name field, built the same way as the name field: label, bound text input, escaped
    // value and a populator writing "outwardName".
    builderContext.append("<div class=\"jt-fieldset-pair jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("outwardNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName")}));
    builderContext.append("\">Outward Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("outwardName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Value read from "outwardName"; an absent value is passed through as null to
    // registerInputValue.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "outwardName", String.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> boundValue = (BoundValue<String>) bv;
        PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "outwardName", boundValue.getParameterValue(String.class), String.class);
        // Field binding for "outwardName" on the same entity id as the other inputs.
        boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt")).getId(), "outwardName"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName")), false)));
    builderContext.append("\"");
    builderContext.append("/>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("inwardNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" style=\"visibility: ");
    // The entity's "directed" value is unboxed here, so it must be non-null whenever the dialog
    // renders. Undirected types get a hidden label, which still takes its layout space.
    builderContext.append((((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "directed", Boolean.class, null)).booleanValue() ? "visible" : "hidden"));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName")}));
    builderContext.append("\">Inward Name</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("inwardName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" style=\"visibility: ");
    // The inward input is hidden, not omitted, when the type is not directed, so it is still part
    // of the form and still bound; save then fills an empty inward name from the outward one.
    builderContext.append((((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "directed", Boolean.class, null)).booleanValue() ? "visible" : "hidden"));
    builderContext.append("\"");
    builderContext.append(" type=\"text\" value=\"");
    // Populator for "inwardName"; it writes whatever the hidden or visible input posted, including
    // an empty string.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "inwardName", String.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<String> boundValue = (BoundValue<String>) bv;
        PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "inwardName", boundValue.getParameterValue(String.class), String.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt")).getId(), "inwardName"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName")), false)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The directed pair lacks the required class that the three name fields carry.
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("directedLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directedLabel"))));
    builderContext.append("\"");
    builderContext.append(" style=\"margin-top: 0\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directed")}));
    builderContext.append("\">Directed</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directed"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("directed"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directed"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"checkbox\"");
    // For the checkbox, the registered value is converted with InputUtil.toBoolean and only
    // decides whether checked is emitted; no value attribute is written.
    if (InputUtil.toBoolean(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((Boolean) PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "directed", Boolean.class, null), new ValuePopulator() {
      public void populate(BoundValue bv, ITemplateComponentProvider builderContext) {
        BoundValue<Boolean> boundValue = (BoundValue<Boolean>) bv;
        // The posted value is read as a primitive boolean and stored as Boolean on "directed",
        // which keeps the non-null value that the visibility checks above unbox.
        PrimitiveAssociationSemantics.set((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt"), "directed", boundValue.getParameterValue(boolean.class), Boolean.class);
        boundValue.addFieldBinding(EntityFieldHandler.create(((Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt")).getId(), "directed"));
      }
    }), ParameterUtil.getParameterString(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directed")), false))) {
      // An unchecked box omits the attribute entirely, since HTML treats any presence of checked
      // as true.
      builderContext.append(" checked=\"checked\"");
    }
    builderContext.append("/>");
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
    // Button row in the south region, right-aligned; its three divs are closed after the cancel
    // button.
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The cast requires "ilt" to be a TransientEntity. A not-yet-saved entity, such as one made by
    // showDlg from a null argument, shows "Create"; an existing one shows "OK".
    if (((TransientEntity) (Entity) builderContext.getCurrentTemplateComponent().getTemplateVariables().get("ilt")).isNew()) {
      builderContext.appendIndent();
      builderContext.append("Create");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("OK");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    // Cancel button, whose click event initEventHandlers routes to cancel().
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel"))));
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
   * No bindings are populated here; posted values reach the entity only through the
   * ValuePopulators registered during rendering.
   */
  protected void doPopulateBindings(Map<String, Object> rootMap, PopulateParameters populateParameters) {
  }

  /**
   * Commits the edited entity, hides the dialog and then hands the entity to the stored onSave
   * callback.
   */
  public void save() {
    ITransactionExecutor exec = this.executor;
    boolean useExec;
    TransientStoreSession tran = exec.getThreadSession();
    // If this thread already runs inside the executor's own session, the work joins it. Otherwise
    // prolog opens a session and start begins the transaction, and useExec remembers that this
    // call must close it in finally.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // An undirected type with an empty inward name gets its outward name copied in. Example:
      // directed false, outwardName "relates to", inwardName "" gives inwardName "relates to". A
      // directed type, or a non-empty inward name, is left as posted.
      if (!((Boolean) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("ilt"), "directed", Boolean.class, null)) && StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("ilt"), "inwardName", String.class, null))) {
        PrimitiveAssociationSemantics.set((Entity) getTemplateVariables().get("ilt"), "inwardName", (String) PrimitiveAssociationSemantics.get((Entity) getTemplateVariables().get("ilt"), "outwardName", String.class, null), String.class);
      }
      // The intermediate commit runs before the dialog is hidden and before onSave, so the
      // callback receives an entity whose changes are already committed in the current session.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      // Hiding is queued as a client command on the dialog widget, not sent immediately. The next
      // step casts the stored "onSave" and invokes it, so showDlg must have stored a non-null
      // callback.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")).getWidgetId(), false));
      ((_FunctionTypes._void_P1_E0) getTemplateVariables().get("onSave")).invoke((Entity) getTemplateVariables().get("ilt"));
    } catch (Throwable ex) {
      // When this call owns the transaction, the executor handles the error and DoNothingException
      // is thrown in its place. When joining an outer session, runtime exceptions pass through
      // unchanged and checked ones are wrapped, leaving handling to the outer owner.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // epilog runs on success and on failure, but only for the session this call opened itself.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Discards the dialog's pending changes and hides it; onSave is never called on this path.
   */
  public void cancel() {
    ITransactionExecutor exec = this.executor;
    boolean useExec;
    TransientStoreSession tran = exec.getThreadSession();
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }

      // intermediateAbort drops uncommitted changes in the current session, including any values
      // written by the input populators. A new entity made by showDlg is therefore not kept
      // either.
      DnqUtils.getCurrentTransientSession().intermediateAbort();
      // The same hide command that save queues, built from the same dialog widget lookup.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")).getWidgetId(), false));
    } catch (Throwable ex) {
      // Same error handling as save: the executor handles it when this call owns the transaction;
      // otherwise the exception is rethrown, wrapped if checked.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Prepares and opens the dialog for the given entity, or for a new one when ilt is null, and
   * remembers onSave for save() to call.
   */
  public void showDlg(Entity ilt, _FunctionTypes._void_P1_E0<? super Entity> onSave) {
    ITransactionExecutor exec = this.executor;
    boolean useExec;
    TransientStoreSession tran = exec.getThreadSession();
    // Same join-or-open decision as save and cancel; the new entity below is created inside
    // whichever session results.
    if (tran != null && tran == exec.getSession()) {
      useExec = false;
    } else {
      tran = exec.prolog();
      useExec = true;
    }
    try {
      if (useExec) {
        exec.start();
      }
      if (EntityOperations.equals(ilt, null)) {
        // A null argument yields a fresh entity from IssueLinkTypeImpl.constructor, which the
        // render then treats as new and labels "Create".
        ilt = IssueLinkTypeImpl.constructor(null);
      }
      // Both values must be stored before the refresh command is built, since rendering and the
      // later populators read "ilt" from here.
      getTemplateVariables().put("ilt", ilt);
      getTemplateVariables().put("onSave", onSave);
      // Command order matters: refresh re-renders the dialog with the new entity, load follows it,
      // setVisible shows the dialog, and the focus script comes last so the name input it targets
      // exists.
      Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
      Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog")).getWidgetId(), true));
      // Queues a JavaScript response that finds the name widget by its id, escaped as a string
      // literal, and focuses it.
      this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("cr.findGlobal(\"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getWidget("name").getWidgetId()));
          builderContext.append("\", []).focus();");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
        }
      }, false, this)));
    } catch (Throwable ex) {
      // Failure handling matches save and cancel, so a failed open inside an owned transaction
      // ends in DoNothingException after the executor handles it.
      if (useExec) {
        exec.handleException(ex);
        throw new DoNothingException();
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // Closing the self-opened session here does not remove the entity or callback, which stay in
      // the template variables for save.
      if (useExec) {
        exec.epilog(tran);
      }
    }
  }

  /**
   * Factory used while rendering a parent. Inside a parent render, an existing child with this
   * template name is reused, so its "ilt" and "onSave" survive the re-render; a new child is made
   * only when none exists. Without a current component, a root instance is created. Either way the
   * parameters are replaced on each call.
   */
  public static TemplateComponent getTemplateComponent(TBuilderContext builderContext, String templateName, Map<String, Object> templateParameters) {
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    TemplateComponent templateComponent;
    if (currentTemplateComponent != null) {
      templateComponent = builderContext.getOldChildTemplateComponent(templateName);
      if (templateComponent == null) {
        templateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      templateComponent = new EditIssueLinkTypeDialog_HtmlTemplateComponent();
    }
    templateComponent.setTemplateParameters(templateParameters);
    return templateComponent;
  }
}
