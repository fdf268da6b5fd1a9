/*
 * Renders the project-related settings of an agreement entity as an HTML form fragment and writes
 * the posted values back to that agreement. The fragment has two comboboxes, one for the status
 * field and one for the permitted group, plus a command text input. Inline JavaScript binds
 * command completion to the project's short name. A before-render handler records whether the
 * agreement's status is PENDING. That flag disables the status-field input and also decides
 * whether save() writes the status field. When a combobox fires its Load event, the matching data
 * method builds a JavaScript option array and an update call, and the handler returns that script
 * as an eval response.
 */
package jetbrains.youtrack.integration.zendesk.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementStatusImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component bound to the template name "ProjectRelatedSettings". It reads the "agreement"
 * and "project" entities from its template parameters.
 */
public class ProjectRelatedSettings_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set by the before-render handler and read later by renderTemplate and save(). If the handler
   * has not run on this instance, the field keeps Java's default of false, so the status input is
   * rendered disabled and save() leaves statusField untouched.
   */
  private boolean canChangeStatusField;


  /**
   * Nested use with a parent component and explicit parameters. No action controller is passed.
   */
  public ProjectRelatedSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * Nested use under a parent component, without a parameter map.
   */
  public ProjectRelatedSettings_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }


  /**
   * Top-level use with an action controller and no parent component.
   */
  public ProjectRelatedSettings_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }


  /**
   * Full form of the constructor. Every other constructor reaches the superclass with some of
   * these arguments set to null.
   */
  public ProjectRelatedSettings_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }


  /**
   * Standalone use. It delegates to the four-argument constructor with the fixed template name
   * "ProjectRelatedSettings" and no controller or parent.
   */
  public ProjectRelatedSettings_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    this(null, null, "ProjectRelatedSettings", templateParameters);
  }


  /**
   * Standalone use with the fixed template name and no parameter map.
   */
  public ProjectRelatedSettings_HtmlTemplateComponent() {
    super(null, null, "ProjectRelatedSettings");
  }


  /**
   * Registers the before-render hook and one Load handler for each combobox. The widget names used
   * here must match the names that renderTemplate passes to getRefPath and
   * getFullLabeledInputName.
   */
  @Override
  protected void initEventHandlers() {

    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        // Compares the agreement's current status with AgreementStatusImpl.PENDING using
        // EntityOperations.equals. Any other status, including an unset one, makes the flag false.
        ProjectRelatedSettings_HtmlTemplateComponent.this.canChangeStatusField = EntityOperations.equals(AssociationSemantics.getToOne((Entity) ProjectRelatedSettings_HtmlTemplateComponent.this.getTemplateParameters().get("agreement"), "status"), AgreementStatusImpl.PENDING.get());
      }

    };

    // Handles the status-field combobox's Load event. It reads the "prefix" and "skip" event
    // parameters and passes them to the data method.
    this.addEventHandler(new TemplateEventHandler(getWidget("selectStatusField").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        String data = ProjectRelatedSettings_HtmlTemplateComponent.this.getselectStatusFieldData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        // The returned text is JavaScript, so it is wrapped in an eval response. The client runs
        // it, and that fills the combobox through its update call.
        ProjectRelatedSettings_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }

    }));

    // Handles the permitted-group combobox's Load event in the same way, using
    // getpermittedGroupData.
    this.addEventHandler(new TemplateEventHandler(getWidget("permittedGroup").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        String data = ProjectRelatedSettings_HtmlTemplateComponent.this.getpermittedGroupData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
        // Like the status-field handler, the generated script goes back as an eval response for
        // the client to execute.
        ProjectRelatedSettings_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }

    }));

  }


  /**
   * Writes the whole fragment to builderContext in document order. Every increaseIndent is paired
   * with a later decreaseIndent, so the nesting of the output stays balanced.
   */
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Computes the element id from the "id" parameter together with the labeled input name of
    // "prs". The same name is used below for the outer div's id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prs"));
    setRefreshElementId(id);
    // If tryRenderHidden reports that it handled rendering, the method returns early and none of
    // the markup below is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("prs"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is then HTML-escaped, because it is written inside a
    // double-quoted attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("prs"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectStatusFieldLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectStatusFieldLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the id computed for the selectStatusField widget, which
    // ties the label to that combobox.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectStatusField")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectRelatedSettings.Select_status_field", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // registerInputValue takes the agreement's current statusField together with the posted
    // "selectStatusField" parameter. Its result, not the raw association, is used for the _valueId
    // attribute, the valueId attribute and the displayed text, so all three agree.
    final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(AssociationSemantics.getToOne((Entity) ((ProjectRelatedSettings_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("agreement"), "statusField")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectStatusField"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectStatusField"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectStatusField"))));
    builderContext.append("\"");
    // The "combobox" class and the _valueId attribute sit on the wrapper div. The inner input
    // repeats the same id string as valueId.
    builderContext.append(" class=\"combobox\"");
    builderContext.append(" _valueId=\"");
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
    // The input is disabled unless the agreement is pending. Browsers do not submit disabled
    // inputs, and save() skips statusField under the same condition, so a missing value is never
    // written back.
    if (!(canChangeStatusField))  {
      builderContext.append(" disabled=\"true\"");
    }
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectStatusField"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // With no selected field the input gets the "empty" class, and its value attribute below
    // becomes an empty string.
    if (EntityOperations.equals(value, null))  {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // For a selected field, the text shown is the name presentation of the field's prototype. It
    // is resolved through its AbstractCustomFieldPrototype persistent class, in the same way as
    // the status-field option list.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {

      public String invoke(Entity field) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(field, "prototype"));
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
    // Description line under the combobox, inserted as localized text.
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectRelatedSettings.Field_to_store_Zendesk_ticket_status", builderContext);
    builderContext.append("</div>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permittedGroupLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroupLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // Ties this label to the permittedGroup combobox through that widget's computed id.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectRelatedSettings.Permitted_group", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Registers the agreement's permittedGroup as the input value for the posted "permittedGroup"
    // parameter. The result drives the markup of the second combobox.
    final Entity value1 = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "permittedGroup")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("permittedGroup"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"))));
    builderContext.append("\"");
    builderContext.append(" class=\"combobox\"");
    builderContext.append(" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value1)));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("permittedGroup"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // Marks the input as "empty" when no group is set, but unlike the status field it still shows
    // a name, as the next step does.
    if (EntityOperations.equals(value1, null))  {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // With no group, the input shows the name of the allUsersGroup bean, with the localized
    // all-users name as the default. This matches the leading option with an empty id that
    // getpermittedGroupData emits. With a group set, its own name is shown, using the same
    // default.
    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value1, null) ? (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("allUsersGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) : new _FunctionTypes._return_P1_E0<String, Entity>() {

      public String invoke(Entity group) {
        return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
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
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectRelatedSettings.Default_visibility_group_for_created_issues", builderContext);
    builderContext.append("</div>");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commandLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commandLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label targets the id of the plain text input named "command".
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command")));
    builderContext.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectRelatedSettings.Command", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<input");
    builderContext.append(" name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("command"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"))));
    builderContext.append("\"");
    // The "command-query" class marks this input; the script block below binds command handling to
    // the same widget.
    builderContext.append(" class=\"jt-input command-query\"");
    builderContext.append(" type=\"text\"");
    builderContext.append(" value=\"");
    // The agreement's command string is registered as the input value, with null as the default
    // when the attribute is unset. It is HTML-escaped before being placed in the value attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("agreement"), "command", String.class, null)), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("command"), true), false)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ProjectRelatedSettings.Command_to_apply_to_all_new_issues", builderContext);
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.appendNewLine();
    // Content written inside this block goes to the "__JAVASCRIPT_CONTENT__" block and not into
    // the markup. It ends at endContentBlock, before the outer div is closed.
    builderContext.startContentBlock("__JAVASCRIPT_CONTENT__");
    builderContext.appendIndent();
    builderContext.append("charisma.RestMethods.bind(cr.findGlobal(\"");
    // Looks up the command widget's id and escapes it with JsStringUtil.stringLiteral, because it
    // lands inside a double-quoted JavaScript string.
    builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "command"))));
    builderContext.append("\", []), new charisma.CommandRest(\"");
    // The project's shortName, with null as the default, is escaped the same way and passed to
    // charisma.CommandRest. The trailing arguments are fixed literals.
    builderContext.append(JsStringUtil.stringLiteral(PrimitiveAssociationSemantics.get((Entity) ((ProjectRelatedSettings_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("project"), "shortName", String.class, null)));
    builderContext.append("\", undefined, undefined, undefined, true));");
    builderContext.appendNewLine();
    builderContext.endContentBlock();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }


  /**
   * Copies the three posted values onto the agreement. It relies on canChangeStatusField as set by
   * the before-render handler on this same instance.
   */
  public void save() {
    if (canChangeStatusField)  {
      // The posted entity is cast to "BundleProjectCustomField". That is the same type the
      // status-field option list filters on, so only those fields are offered and stored.
      DirectedAssociationSemantics.setToOne((Entity) this.getTemplateParameters().get("agreement"), "statusField", DnqUtils.cast(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("selectStatusField")).getWidgetId(), Entity.class), "BundleProjectCustomField"));
    }
    // The permitted group is written on every save, whatever the agreement's status.
    DirectedAssociationSemantics.setToOne((Entity) this.getTemplateParameters().get("agreement"), "permittedGroup", (Entity) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("permittedGroup")).getWidgetId(), Entity.class));
    // The command is read as a String and stored as a primitive String property.
    PrimitiveAssociationSemantics.set((Entity) this.getTemplateParameters().get("agreement"), "command", (Comparable) ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("command")).getWidgetId(), String.class), String.class);
  }


  /**
   * Builds a script that fills the status-field combobox. The options are the project's "fields"
   * that are instances of BundleProjectCustomField.
   */
  public String getselectStatusFieldData(String prefix, Integer skip) {
    // The filter runs lazily over the project's fields. Any field of another type is dropped here,
    // before counting and rendering.
    final Iterable<Entity> records = Sequence.fromIterable(AssociationSemantics.getToMany((Entity) getTemplateParameters().get("project"), "fields")).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity it) {
        return DnqUtils._instanceOf(it, "BundleProjectCustomField");
      }

    });
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The count is taken once up front. With from at 0 and to equal to that count, the loop below
    // emits every record that existed when the count was taken.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    // ContentBuilder.toString runs the closure and returns the text it produced. That text is the
    // script this method returns.
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        {
          // The first flag writes a comma only between entries, so the array literal has no
          // leading comma.
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {

            // Each option's text uses the same prototype-name lookup as the displayed value in
            // renderTemplate.
            public String invoke(Entity field) {
              return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(field, "prototype"));
            }

          };
          int count = 0;
          // Skipping from.value records starts at the first record here, because from is 0.
          Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
          // The loop stops at whichever comes first: the end of the iterator or to.value entries.
          // For example, with 3 matching fields, to is 3 and all 3 are emitted.
          while (iter.hasNext() && count < to.value) {
            count++;
            final Entity r = iter.next();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // The option text is escaped with JsStringUtil.stringLiteral because it sits inside a
            // double-quoted JavaScript string.
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The option id is the entity's string form from the typeConvertManager bean. Each
            // option is flagged as non-empty.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // If records remain after the bound is reached, size is capped at to. Otherwise size
          // becomes from plus the emitted count. For example, 0 plus 3 gives 3.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = (from.value + count);
            to.value = size.value;
            exactSize.value = true;
          }
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The script finds the combobox widget by its escaped id and passes the built array to
        // update.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectStatusField"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

      }

    }, false, this);
    return data;
  }


  /**
   * Builds a script that fills the permitted-group combobox. Its option order is the order
   * returned by UserGroupImpl.getSortedGroupsForVisibility for the project.
   */
  public String getpermittedGroupData(String prefix, Integer skip) {
    final Iterable<Entity> records = UserGroupImpl.getSortedGroupsForVisibility((Entity) getTemplateParameters().get("project"));
    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // As for the status field, the count taken here becomes the loop bound, and the output starts
    // at offset 0.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        {
          boolean first = true;
          // The leading option names the allUsersGroup bean, with the localized all-users name as
          // the default.
          String emptyValue = (String) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("allUsersGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          // That option is written only when the name is non-null and non-empty. It has an empty
          // id and is flagged empty with the "empty" style class.
          if (emptyValue != null && emptyValue.length() > 0) {
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");
            builderContext.append("\", empty: true, styleClass: \"empty\"}");
            // Clearing first here makes the first real group get a comma before it.
            first = false;
          }
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {

            public String invoke(Entity group) {
              // Each group's text is its name, with the localized all-users name as the default if
              // the name is unset.
              return (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
            }

          };
          int count = 0;
          Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
          // The loop is bounded by the up-front group count, in the same way as the status-field
          // list.
          while (iter.hasNext() && count < to.value) {
            count++;
            final Entity r = iter.next();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The group id string comes from the typeConvertManager bean, escaped for a JavaScript
            // string literal.
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // Recomputes size the same way as the status-field method: capped at to when groups
          // remain, otherwise from plus the emitted count.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = (from.value + count);
            to.value = size.value;
            exactSize.value = true;
          }
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The finished array is passed to update on the permittedGroup widget, which is found by
        // its escaped id.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "permittedGroup"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

      }

    }, false, this);
    return data;
  }

}
