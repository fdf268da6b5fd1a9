/*
 * Builds the HTML for a modal dialog that edits or creates an issue link type entity, and handles
 * its save and cancel actions. showDlg stores the entity (null means create) and the save callback
 * in fields, then asks the client to re-render, load and show the dialog. renderTemplate reads
 * those fields to fill the name, outward name, direction and inward name inputs. save copies the
 * posted inputs back into the entity, or into a newly constructed one, then flushes the session,
 * hides the dialog and passes the entity to the callback. getdirectionTypeData answers the
 * direction combobox's Load event with JavaScript that fills its options.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.HtmlDialog;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for the "EditIssueLinkTypeDialog" template; the state shared between
 * rendering and the event handlers is the ilt and onSave pair that showDlg sets.
 */
public class EditIssueLinkTypeDialog_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Callback passed to showDlg; save calls it last, with the entity that was written (a newly
   * constructed one when the dialog was opened with no entity).
   */
  private jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0<? super Entity> onSave;
  /**
   * Entity being edited; null puts the dialog in create mode, which blanks the text inputs,
   * defaults the direction to UNDIRECTED, labels the primary button "Create" and makes save
   * construct a new entity.
   */
  private Entity ilt;

  /**
   * Passes null as the action controller, so the parent component supplies the context.
   */
  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Passes null as the parent component, so this instance hangs directly off the given action
   * controller.
   */
  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Uses the fixed template name "EditIssueLinkTypeDialog" and no controller or parent; the
   * no-argument constructor below does the same without template parameters.
   */
  public EditIssueLinkTypeDialog_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EditIssueLinkTypeDialog", templateParameters);
  }

  public EditIssueLinkTypeDialog_HtmlTemplateComponent() {
    super(null, null, "EditIssueLinkTypeDialog");
  }

  /**
   * Registers the handlers for client events: clicks on the save and cancel buttons, the Load
   * event of the direction combobox, and the "methodCall_save" and "methodCall_cancel" paths,
   * which reach the same save and cancel methods as the buttons.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.cancel();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.save();
      }
    }));
    // The combobox raises Load when it needs its option list; the handler reads the "prefix" and
    // "skip" event parameters and returns the generated script as an eval response that the client
    // runs.
    addEventHandler(new TemplateEventHandler(getWidget("directionType").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getdirectionTypeData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    // Lets the client call save by event path, with no button click; the handler has the same
    // effect as clicking the save button.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_save")) {
      @Override
      public void handle() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.save();
      }
    });
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_cancel")) {
      @Override
      public void handle() {
        EditIssueLinkTypeDialog_HtmlTemplateComponent.this.cancel();
      }
    });
  }

  /**
   * Writes the dialog markup into builderContext, nesting tags with increaseIndent and
   * decreaseIndent. Every widget element gets a "cn" reference path, the template parameter
   * attributes and an escaped id built from its labeled input name; the event handlers find
   * widgets by those same names. All input values come from the ilt field, so showDlg must set ilt
   * before it asks for a refresh.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer div's id is computed first and recorded as the refresh element, so a later
    // HtmlTemplate.refresh replaces exactly this dialog element.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssLinkTypeDialog")});
    setRefreshElementId(id);
    // When tryRenderHidden reports that it has handled this component, nothing else is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editIssLinkTypeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editIssLinkTypeDialog")})));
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("getFocus")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialod-focus\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("closeEditIssLinkTypeDialog"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("closeEditIssLinkTypeDialog")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-dialog-close\"");
    builderContext.append(" href=\"javascript:void(0)\"");
    builderContext.append(">");
    builderContext.append("&nbsp;");
    builderContext.append("</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-title\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueLinkTypeDialog.Edit_Issue_Link_Type", builderContext, new Object[]{});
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nameLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")}));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueLinkTypeDialog.Name", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("name"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name")})));
    builderContext.append("\"");
    // Protected link types render the name input disabled, so the name can't be changed in the
    // browser.
    if (((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).isProtectedFromEdit(ilt)) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The value goes through registerInputValue with an initial value of "" in create mode, or the
    // entity's name presentation otherwise. The value that comes back is HTML-escaped into the
    // value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(ilt, null) ? "" : ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).getNamePresentation(ilt))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("name"), true, new Object[]{}), false)));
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("outwardNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardNameLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName")}));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueLinkTypeDialog.Outward_Name", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("outwardName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Outward name uses the entity's source-to-target presentation; like the name input, it falls
    // back to "" when ilt is null.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(ilt, null) ? "" : ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).getSourceToTargetPresentation(ilt))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("outwardName"), true, new Object[]{}), false)));
    builderContext.append("\"");
    builderContext.append("/>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("directionTypeLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directionTypeLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directionType")}));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueLinkTypeDialog.Link_Direction", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The direction value is registered before the combobox markup is written, because both the
    // _valueId attribute and the inner input's class, text and valueId are derived from it. When
    // ilt is null the initial value is UNDIRECTED.
    LinkDirectionType value = (LinkDirectionType) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(ilt, null) ? LinkDirectionType.UNDIRECTED : LinkDirectionType.get(ilt))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directionType"), true, new Object[]{}), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("directionType"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directionType")})));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\"");
    builderContext.append(" _valueId=\"");
    // The combobox's _valueId holds the converter string of the current direction; the inner input
    // repeats it as valueId.
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input");
    // Direction follows the same protection rule as the name, so a protected link type can't have
    // its direction changed.
    if (((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).isProtectedFromEdit(ilt)) {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("directionType"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" autocomplete=\"off\"");
    builderContext.append(" class=\"");
    // A null direction gives the input the "empty" class and an empty value; otherwise the class
    // attribute is left blank.
    if (value == null) {
      builderContext.append("empty");
    }
    builderContext.append("\"");
    builderContext.append(" value=\"");
    // Shows the direction by its getName text, which is also how getdirectionTypeData labels each
    // option, so the chosen value and the list entries read the same.
    builderContext.append(HtmlStringUtil.html(value == null ? "" : new _FunctionTypes._return_P1_E0<String, LinkDirectionType>() {
      public String invoke(LinkDirectionType it) {
        return it.getName();
      }
    }.invoke(value)));
    builderContext.append("\"");
    builderContext.append(" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<a class=\"arrow\">");
    builderContext.append("&nbsp;");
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardNameLabel")})));
    builderContext.append("\"");
    builderContext.append(" style=\"display: ");
    // The inward name label is visible (inline-block) only when the entity's "directed" property
    // is true and hidden (none) otherwise. The value is unboxed straight from the property read.
    builderContext.append(((Boolean) PrimitiveAssociationSemantics.get(ilt, "directed", Boolean.class, null)).booleanValue() ? "inline-block" : "none");
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName")}));
    builderContext.append("\"");
    builderContext.append(">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueLinkTypeDialog.Inward_Name", builderContext, new Object[]{});
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName"), new Object[]{})));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("inwardName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" style=\"display: ");
    // The inward name input uses the same visibility rule as its label, so both appear or hide
    // together.
    builderContext.append(((Boolean) PrimitiveAssociationSemantics.get(ilt, "directed", Boolean.class, null)).booleanValue() ? "inline-block" : "none");
    builderContext.append("\"");
    builderContext.append(" type=\"text\" value=\"");
    // Inward name uses the entity's target-to-source presentation, or "" in create mode.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals(ilt, null) ? "" : ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).getTargetToSourcePresentation(ilt))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("inwardName"), true, new Object[]{}), false)));
    builderContext.append("\"");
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
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save")})));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The primary button says "Create" when ilt is null and the localized "General.Save" text
    // otherwise. The "Create" text is written by the localizer itself, while the "Save" text is
    // fetched as a string and HTML-escaped here.
    if (EntityOperations.equals(ilt, null)) {
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditIssueLinkTypeDialog.Create", builderContext, new Object[]{});
    } else {
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[]{})));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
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
    // Cancel label is fetched as a localized string and HTML-escaped before it is appended.
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[]{})));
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
   * Writes the posted dialog inputs into the entity. An existing translatable link gets its
   * localized name fields set; every other case sets the plain name fields, constructing a new
   * entity first when ilt is null. Either branch then sets the direction and copies the outward
   * name into an empty inward name for undirected links. After that it flushes, hides the dialog
   * and calls onSave.
   */
  public void save() {
    // Works on a local copy because the create path swaps in a new entity; the ilt field stays
    // unchanged, so a later save without another showDlg goes through the create path again.
    Entity _ilt = ilt;
    // The translatable branch is only taken for an existing entity, since a null entity can't be
    // translatable and has to go to the create path.
    if (!(EntityOperations.equals(_ilt, null)) && ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(ilt, "IssueLinkPrototype")).isTranslatableLink(ilt)) {
      // Each input is read by the widget id of the named input ("name", "outwardName",
      // "inwardName", "directionType") as a String, or as a LinkDirectionType for the direction.
      PrimitiveAssociationSemantics.set(_ilt, "localizedName", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("name", new Object[]{})).getWidgetId(), String.class), String.class);
      PrimitiveAssociationSemantics.set(_ilt, "localizedSourceToTarget", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("outwardName", new Object[]{})).getWidgetId(), String.class), String.class);
      PrimitiveAssociationSemantics.set(_ilt, "localizedTargetToSource", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("inwardName", new Object[]{})).getWidgetId(), String.class), String.class);
      // Direction is written before the check below reads "directed", so the check sees the state
      // after this write.
      LinkDirectionType.set(_ilt, (LinkDirectionType) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("directionType", new Object[]{})).getWidgetId(), LinkDirectionType.class));
      // Example: an undirected link with outward text "relates to" and an empty or missing inward
      // text ends up with "relates to" as its inward text. A directed link keeps its inward text
      // even when it is empty.
      if (!((Boolean) PrimitiveAssociationSemantics.get(_ilt, "directed", Boolean.class, null)) && isEmpty_pv63du_a0a4a1a2((String) PrimitiveAssociationSemantics.get(_ilt, "localizedTargetToSource", String.class, null))) {
        PrimitiveAssociationSemantics.set(_ilt, "localizedTargetToSource", (Comparable) PrimitiveAssociationSemantics.get(_ilt, "localizedSourceToTarget", String.class, null), String.class);
      }
    } else {
      if (EntityOperations.equals(_ilt, null)) {
        // Create path: a fresh link prototype entity is constructed and becomes the entity that is
        // filled, flushed and handed to onSave.
        _ilt = IssueLinkPrototypeImpl.constructor();
      }
      PrimitiveAssociationSemantics.set(_ilt, "name", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("name", new Object[]{})).getWidgetId(), String.class), String.class);
      PrimitiveAssociationSemantics.set(_ilt, "sourceToTarget", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("outwardName", new Object[]{})).getWidgetId(), String.class), String.class);
      PrimitiveAssociationSemantics.set(_ilt, "targetToSource", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("inwardName", new Object[]{})).getWidgetId(), String.class), String.class);
      LinkDirectionType.set(_ilt, (LinkDirectionType) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("directionType", new Object[]{})).getWidgetId(), LinkDirectionType.class));
      // Same fallback as the translatable branch, applied to the plain targetToSource and
      // sourceToTarget properties.
      if (!((Boolean) PrimitiveAssociationSemantics.get(_ilt, "directed", Boolean.class, null)) && isEmpty_pv63du_a0a5a0b0c((String) PrimitiveAssociationSemantics.get(_ilt, "targetToSource", String.class, null))) {
        PrimitiveAssociationSemantics.set(_ilt, "targetToSource", (Comparable) PrimitiveAssociationSemantics.get(_ilt, "sourceToTarget", String.class, null), String.class);
      }
    }
    // Flushes the current transient session, so the writes above are saved before the dialog
    // closes and before the callback sees the entity.
    DnqUtils.getCurrentTransientSession().flush();

    // Queues a response that hides the dialog widget; the callback runs after that, in the same
    // request.
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog", new Object[]{})), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog", new Object[]{})).getWidgetId(), false));
    // Passes on the local entity, which in create mode is the newly constructed one, not the ilt
    // field.
    onSave.invoke(_ilt);
  }

  /**
   * Only hides the dialog. It doesn't touch the entity and doesn't call onSave, so typed values
   * are never written.
   */
  public void cancel() {
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog", new Object[]{})), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog", new Object[]{})).getWidgetId(), false));
  }

  /**
   * Opens the dialog for the given entity, or in create mode when it is null, and records the
   * handler that save will call. The responses are queued in order: refresh, so the markup is
   * rendered again from the new ilt; load; make the dialog visible; then move focus to the name
   * input.
   */
  public void showDlg(Entity issueLinkType, jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes._void_P1_E0<? super Entity> saveHandler) {
    // Must be set before the refresh below, because rendering reads ilt for every input value and
    // the button label.
    this.ilt = issueLinkType;
    this.onSave = saveHandler;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
    Widget.addCommandResponseSafe(this, HtmlTemplate.load(this));
    Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog", new Object[]{})), HtmlDialog.setVisible(getWidget(ParameterUtil.getParameterString("editIssLinkTypeDialog", new Object[]{})).getWidgetId(), true));
    // Sends client script that finds the global widget for the "name" input by its id, escaped as
    // a JavaScript string literal, and calls focus on it.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "name"))));
        builderContext.append("\"");
        builderContext.append(", []).focus();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Returns a JavaScript snippet that builds an array "a" of direction options and passes it to
   * the directionType combobox's update method. All options come from LinkDirectionType.values(),
   * each written as text (getName), id (the converter string from the "typeConvertManager" bean)
   * and empty false. The window starts at 0 and ends at the total count, so the whole enum is
   * listed.
   */
  public String getdirectionTypeData(String prefix, Integer skip) {
    Iterable<LinkDirectionType> records = Sequence.fromArray(LinkDirectionType.values());
    boolean remote = false;
    int step = 20;
    // Holder wrappers let the anonymous builder below update size, to and from, which Java would
    // not allow with plain local ints.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // Example: if the enum had 3 values, size, to and the loop limit would all be 3, from would be
    // 0, and the snippet would list all three.
    size.value = Sequence.fromIterable(records).count();
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super LinkDirectionType> renderer = new _FunctionTypes._return_P1_E0<String, LinkDirectionType>() {
          public String invoke(LinkDirectionType it) {
            return it.getName();
          }
        };
        int count = 0;
        // The iterator starts at from (0 here) and the loop stops after to entries or when the
        // values run out, whichever comes first.
        Iterator<LinkDirectionType> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          LinkDirectionType r = iter.next();
          // A comma goes before every entry except the first, so the array literal has no leading
          // or trailing comma.
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Text and id are both escaped as JavaScript string literals before they go inside the
          // double-quoted fields.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // When values remain past the window, size is left at the window end. Otherwise it becomes
        // the exact count from plus count, to is set to match, and exactSize is marked true; with
        // the full window used here the else branch is taken.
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
        // Addresses the combobox by the widget id of "directionType", the same name the render
        // step used for the element.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "directionType"))));
        builderContext.append("\"");
        builderContext.append(", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * True for null or zero-length strings; the translatable branch of save uses it to decide
   * whether the inward localized name needs the outward fallback.
   */
  public static boolean isEmpty_pv63du_a0a4a1a2(String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Same null-or-empty test, used by the plain-name branch of save for the targetToSource
   * fallback.
   */
  public static boolean isEmpty_pv63du_a0a5a0b0c(String str) {
    return str == null || str.length() == 0;
  }
}
