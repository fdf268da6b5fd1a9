/*
 * Renders an HTML form for one project entity and serves the paged user list behind its lead
 * picker. renderTemplate reads the entity from template parameter "p": when it is null, every
 * field starts empty, a starting-number field is added and the submit button uses the "Create"
 * message; otherwise the fields start from the entity's attributes and the button reads "Save". A
 * from-address field appears only when the "notificationsConfig" bean has SMTP enabled; its posted
 * value is written back into template parameter "rawFrom". The lead combobox's "Load" event calls
 * getprojectLeadData, and the JavaScript it returns goes back to the client as an eval response.
 * decodeSaveProjectExeption turns a constraint failure on save into a field highlight and an error
 * message on this component.
 */
package jetbrains.charisma.smartadmin.project2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.installation.SingleSmtpAdressWrapper;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.bl.FilterUtil;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTextComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InlineClassIdMap;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Keeps no fields of its own; the state it shares between rendering and request handling is the
 * template-parameter map ("p" for the entity, "rawFrom" for the from address) and the input values
 * registered while rendering.
 */
public class EditProjectMain_HtmlTemplateComponent extends TemplateComponent {

  /**
   * The constructors differ only in what they pass up: a missing action controller or parent goes
   * to the superclass as null, and the two forms that take no name use the template name
   * "EditProjectMain".
   */
  public EditProjectMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectMain_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EditProjectMain_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EditProjectMain_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String,Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public EditProjectMain_HtmlTemplateComponent(Map<String,Object> templateParameters) {
    super(null, null, "EditProjectMain", templateParameters);
  }

  public EditProjectMain_HtmlTemplateComponent() {
    super(null, null, "EditProjectMain");
  }

  /**
   * Registers a single handler, for the "Load" event of the "projectLead" widget; no other widget
   * in this template gets a server-side event here.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("projectLead").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // "prefix" and "skip" come from the event's request parameters and either may be null;
        // getprojectLeadData treats a null prefix as "", and skip is passed on to FilterUtil as it
        // is.
        final String data = getprojectLeadData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        // The data string is JavaScript source, so it goes back as an eval response; the client
        // runs it, and it calls update on the combobox with the new page.
        EditProjectMain_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Writes the whole form into builderContext in document order, so the nesting opened by each
   * increaseIndent must be closed by a matching decreaseIndent before the outer div ends.
   */
  protected void renderTemplate(Map<String,Object> rootMap, TBuilderContext builderContext) {
    // The outer id is the "id" request parameter if present, otherwise the full labeled name of
    // "editProjectMainPanel"; it is set as the refresh element id before the hidden check, so even
    // a hidden render records which element a refresh replaces.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectMainPanel"));
    this.setRefreshElementId(id);
    // When tryRenderHidden reports it has handled output, none of the form below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    // The "cn" attribute carries the component's ref path for "editProjectMainPanel"; every widget
    // below gets one the same way so the client side can map elements back to widget names.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editProjectMainPanel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The element id goes through checkId and then HtmlStringUtil.html, the same pattern each
    // labeled element below follows.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editProjectMainPanel"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"");
    // The CSS class is looked up by key in InlineClassIdMap instead of being written as a literal
    // class name.
    builderContext.append(InlineClassIdMap.getInstance().getId("EditProjectMain_brtg6m_a0a0a0a0a"));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's "for" uses the same parameter-or-labeled-name lookup as the input's id, so the
    // label points at the "projectName" input written next.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Name", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    // The input's name comes from getParameterStringWithPostDirect for the labeled name, which is
    // what the form posts back under.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // The entity's "name" (falling back to IssueFolderImpl.getNullName()) or "" when p is null is
    // registered together with the posted value for "projectName"; the string registerInputValue
    // returns is what the value attribute shows.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) ? "" : ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "name", String.class, IssueFolderImpl.getNullName()))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Script placed in the "__JAVASCRIPT_CONTENT__" block rather than inline: it focuses the name
    // input, found through its widget id, when the page loads.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    // The try/catch keeps a failed lookup or focus on the client from throwing out of the
    // collected script; the catch body is left empty on purpose.
    builderContext.append("try {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("cr.findGlobal(\"");
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectName"))));
    builderContext.append("\", []).focus();");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("} catch (e) {");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Raising and then lowering the indent around the empty catch body keeps the indent level
    // balanced without writing anything.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("}");
    builderContext.appendNewLine();
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shortNameLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortNameLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.ID", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("shortName"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\"");
    builderContext.append(" type=\"text\" value=\"");
    // Same registration as the name field, but for the "shortName" attribute with a null default
    // instead of getNullName().
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) ? "" : ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "shortName", String.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("shortName"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Project_ID_is_used_as_issue_ID_prefix_For_example_if_project_ID_is_XX_issue_ID_will_look_like_XX-1", builderContext);
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    // The starting-number field exists only when p is null, so a form for an existing entity never
    // posts "nextIssueNumber".
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextIssueNumberLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumberLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber")));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Starting_number", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nextIssueNumber"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" type=\"text\" value=\"");
      // The starting number is offered as the string "1"; it is an InputValue like the others, so
      // the registered or posted value replaces it in the output.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue("1"), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nextIssueNumber"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.ID_of_first_issue_in_the_project_will_have_issue_ID_with_this_number_as_suffix", builderContext);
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
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top jt-fieldset-required\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLeadLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLeadLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Project_lead", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // The lead entity (p's "leader", or null when p is null) is registered first and held in
    // value, because the same value drives _valueId, the "empty" class, the shown text and valueId
    // below.
    Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) ? null : (AssociationSemantics.getToOne(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "leader"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectLead"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\" _valueId=\"");
    // _valueId on the outer div and valueId on the inner input both use
    // TypeConverterUtil.toString(value), so they always match.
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
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectLead"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no lead the input gets class "empty" and shows the localized "select_user" text instead
    // of a user.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // A lead is shown in the VISIBLE_NAME_LOGIN_EMAIL style, the same renderer getprojectLeadData
    // uses, so the preset text matches the entries in the loaded list.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null)) ? ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditProjectMain.select_user", builderContext) : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity u) {
        return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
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
    // Anchor that serves as the combobox's drop-down arrow; it carries only a non-breaking space
    // as content.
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
    // The from-address block depends on the "enableSmtp" attribute of the "notificationsConfig"
    // bean; the value is cast to Boolean and unboxed in the if test.
    if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "enableSmtp", Boolean.class, null)) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-top\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFromLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFromLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom")));
      builderContext.append("\">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Project_from_email", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
      builderContext.append("\"");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("smtpFrom"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"))));
      builderContext.append("\"");
      builderContext.append(" title=\"");
      // The title and the placeholder both show getDefaultFromTip(), so an empty field shows the
      // global address it falls back to.
      builderContext.append(HtmlStringUtil.html(((EditProjectMain_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDefaultFromTip()));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-input\"");
      builderContext.append(" placeholder=\"");
      builderContext.append(HtmlStringUtil.html(((EditProjectMain_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDefaultFromTip()));
      builderContext.append("\"");
      builderContext.append(" type=\"text\" value=\"");
      // Unlike the other fields, this value is a BoundValue over template parameter "rawFrom":
      // rendering reads the current "rawFrom", and the populator below handles the posted value.
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create((String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("rawFrom"), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<String> __bv = _bv;
          // When the form is posted, the populator stores the submitted string back into
          // "rawFrom", where code that reads the template parameters after submission can find it.
          builderContext.getCurrentTemplateComponent().getTemplateParameters().put("rawFrom", __bv.getParameterValue(String.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("smtpFrom"), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Project_email_address_that_users_will_see_in_project_related_notifications_from_field", builderContext);
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain._format_Name_email_address_or_email_address", builderContext);
      builderContext.append("</p>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<p");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Some_email_clients_might_ignore_these_settings_e_g_{Gmail}", builderContext, new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append("<a");
          builderContext.append(" target=\"_blank\" href=\"");
          builderContext.append(HtmlStringUtil.html("http://support.google.com/mail/answer/180707?hl=en"));
          builderContext.append("\">Gmail</a>");
        }
      });
      builderContext.append("</p>");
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
      // Appending an empty string between indent and newline only adds a blank, indented line
      // after the block.
      builderContext.append("");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectDescrLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescrLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr")));
    builderContext.append("\">");
    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Description", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("projectDescr"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input ring-input ");
    // The textarea combines fixed classes with one more looked up in InlineClassIdMap.
    builderContext.append(InlineClassIdMap.getInstance().getId("EditProjectMain_brtg6m_c1a0a0b0a0g0a0a0a0a"));
    builderContext.append("\"");
    builderContext.append(">");
    // The description text goes between the tags rather than in a value attribute; it defaults to
    // "" when p is null and to a null default for the attribute otherwise.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue((EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) ? "" : ((String) PrimitiveAssociationSemantics.get(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), "description", String.class, null))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("projectDescr"), true), false)));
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
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("saveProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("saveProject"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn ring-btn_blue\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The button label follows the same null test on p that decides whether the starting-number
    // field appears.
    if (EntityOperations.equals((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p"), null)) {
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("EditProjectMain.Create", builderContext);
    } else {
      // This branch fetches "General.Save" as a string and wraps it in HtmlStringUtil.html,
      // whereas the "Create" branch lets the localizer write template content directly.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Save")));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancelProject"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancelProject"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button ring-btn\"");
    builderContext.append(">");
    // The cancel button is built the same way, with the "General.Cancel" message and no primary
    // button class.
    builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel")));
    builderContext.append("</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // Empty delimiter div written after the buttons, before the outer panel closes.
    builderContext.append("<div class=\"block-delimiter\"></div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Checks are made in a fixed order: "shortName", then "name", then anything else, so an
   * exception that relates to both attributes is reported only for the short ID. The project is
   * cast to TransientEntity, as relatesTo takes one.
   */
  public void decodeSaveProjectExeption(Entity project, final ConstraintsValidationException e) {
    TransientEntity _p = (TransientEntity) project;
    if (e.relatesTo(_p, "shortName")) {
      // A message from the first cause is used if there is one; only when
      // extractMessageFromException returns null does the localized "already exists" text take its
      // place.
      String errorMessage = extractMessageFromException(e);
      if (errorMessage == null) {
         errorMessage = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditProjectMain.Project_with_such_ID_already_exists");
      }

      // Two responses go out: a highlight on the widget looked up through
      // ParameterUtil.getParameterString("shortName"), and a general error message on this
      // component.
      Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("shortName")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("shortName")).getWidgetId(), errorMessage));
      Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, errorMessage));
    } else if (e.relatesTo(_p, "name")) {
        String errorMessage = extractMessageFromException(e);
        if (errorMessage == null) {
           errorMessage = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditProjectMain.Project_with_such_name_already_exists");
        }
        // Same pair of responses for the name field, with the widget looked up through
        // "projectName".
        Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("projectName")), HtmlTextComponent.highlight(getWidget(ParameterUtil.getParameterString("projectName")).getWidgetId(), errorMessage));
       Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, errorMessage));
    } else {
      // For any other attribute nothing is highlighted, and a message appears only when one could
      // be extracted; otherwise the exception produces no response here.
      String errorMessage = extractMessageFromException(e);
      if (errorMessage != null) {
        Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showErrorMessage(this, errorMessage));
      }
    }
  }

  /**
   * Builds the hint text from the global "smtpFrom" and "smtpFromPersonal" settings of
   * "notificationsConfig", combined by SingleSmtpAdressWrapper and wrapped as "Global (raw)". A
   * new wrapper is made on each call, and renderTemplate calls it twice per render, once for title
   * and once for placeholder.
   */
  public String getDefaultFromTip() {
    SingleSmtpAdressWrapper addr = new SingleSmtpAdressWrapper();
    addr.update((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "smtpFrom", String.class, null), (String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("notificationsConfig")), "smtpFromPersonal", String.class, null));
    return "Global (" + addr.getRaw() + ")";
  }

  /**
   * Looks only at the first cause; its message is returned just when it is a
   * UserConstraintValidationException, and null is returned for any other type, for an empty
   * iterator or for null causes.
   */
  private String extractMessageFromException(ConstraintsValidationException e) {
    if (e.getCauses() != null && (e.getCauses().iterator() != null)) {
      Iterator<DataIntegrityViolationException> iter = e.getCauses().iterator();
      if (iter.hasNext()) {
        DataIntegrityViolationException cause = iter.next();
        if (cause instanceof UserConstraintValidationException) {
          return cause.getMessage();
        }
      }
    }
    return null;
  }

  /**
   * Produces one page of users for the lead combobox as JavaScript source: an array "a" of {text,
   * id, empty} objects, then a call to the widget's update with paging figures. The page holds at
   * most step users, starting at from.
   */
  public String getprojectLeadData(final String prefix, final Integer skip) {
    // Users come from userFilterService.searchButGuest; a null prefix is replaced by "", so the
    // search always gets a string.
    final Iterable<Entity> records = new _FunctionTypes._return_P1_E0<Iterable<Entity>, String>() {
      public Iterable<Entity> invoke(final String prefix) {
        return ((UserFilterService) ServiceLocator.getBean("userFilterService")).searchButGuest(prefix);
      }
    }.invoke((prefix == null) ? "" : prefix);
    final boolean remote = true;
    // Page size: at most 20 users are written per call, and the same number is sent to the client
    // as the step.
    final int step = 20;
    // Counters are Wrappers holders because the anonymous builder below must change them, and Java
    // lambdas and inner classes cannot assign to captured locals.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // remote data: the total size is unknown until the last page is read
    size.value = Integer.MAX_VALUE;
    // to and from are computed by FilterUtil from the requested skip, the unbounded size and the
    // step; the loop below starts reading at from.
    to.value = FilterUtil.skip(skip, size.value, step);
    from.value = FilterUtil.substract(to.value, step);

    // ContentBuilder.toString runs the callback against a fresh builder tied to this component and
    // returns what it wrote as a string.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");

        boolean first = true;
        // The placeholder entry, with an empty id and empty: true, is added first only when the
        // "select_user" message is non-empty; it then clears first, so the user entries that
        // follow are preceded by a comma.
        String emptyValue = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("EditProjectMain.select_user", builderContext);
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"");
          builderContext.append("\", empty: true, styleClass: \"empty\"}");
          first = false;
        }

        // Same render style as the text shown in the combobox input, so a chosen entry and the
        // preset lead look alike.
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity u) {
            return UserFilterService.RenderStyle.VISIBLE_NAME_LOGIN_EMAIL.render(u);
          }
        };

        int count = 0;
        // Records before from are skipped, then at most step are read; count tracks how many were
        // written for the size calculation.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < step) {
          count++;
          Entity r = iter.next();
          // A comma goes before every entry except the very first in the array, whether that first
          // entry was the placeholder or a user.
          if (!first) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the typeConvertManager string form of the user entity, which is what the
          // combobox posts back as its chosen value.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain after a full page, the total is still unknown and size is reported as
        // to. Otherwise the list has ended: size becomes exact. For example, with from at 0 and 7
        // matches, count is 7, so size and to are both 7 and exactSize is true.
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
        // update receives, in order: the array, size, from, to, whether size is below step, step
        // and exactSize; the client relies on this argument order.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "projectLead"))));
        builderContext.append("\", []).update(a, ");
        builderContext.append(String.valueOf(size.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(from.value));
        builderContext.append(", ");
        builderContext.append(String.valueOf(to.value));
        builderContext.append(", ");
        // True only when the reported size is under 20, as in the seven-match example above; when
        // more records remain, size is set to to and the flag depends on that value.
        builderContext.append(Boolean.toString(size.value < step));
        builderContext.append(", ");
        builderContext.append(String.valueOf(step));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(exactSize.value));
        builderContext.append(")");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
