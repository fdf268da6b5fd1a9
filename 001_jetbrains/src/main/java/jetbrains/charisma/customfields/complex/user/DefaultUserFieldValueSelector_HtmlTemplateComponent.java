/*
 * Renders the form part where a user-type field's default user or users are picked, and reads the
 * picked users back. The "multivalue" parameter chooses the form: a multi-select combobox or a
 * single-select one. onEnter fills in missing flags first, so renderTemplate, getSelectedValues
 * and getDefaultValue can unbox them. On the page, each combobox's Load event runs the matching
 * data method. That method writes JavaScript listing the "users" parameter, and the script goes
 * back as an eval response. Both renderTemplate and the multi-value data method register their
 * input seeded from "initialValues", so the markup and the loaded list start from the same
 * selection.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DefaultUserFieldValueSelector_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor passes to TemplateComponent the controller, parent, name and parameters it
   * gets, and null for any it does not get.
   */
  public DefaultUserFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a name, the template name is fixed to "DefaultUserFieldValueSelector".
   */
  public DefaultUserFieldValueSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultUserFieldValueSelector", templateParameters);
  }

  public DefaultUserFieldValueSelector_HtmlTemplateComponent() {
    super(null, null, "DefaultUserFieldValueSelector");
  }

  /**
   * Registers one Load handler for each combobox widget. Each handler reads the "prefix" and
   * "skip" event parameters, passes them to the matching data method, and sends the returned
   * script back as a JavaScript eval response.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("defaultValueMultiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        String data = getdefaultValueMultiSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("defaultValueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        String data = getdefaultValueSelectorData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Stores false for "canBeEmpty" and "multivalue" when they are absent, because later code casts
   * them to Boolean and unboxes them, which would throw on null. A value the caller already gave
   * is kept.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("canBeEmpty") == null) {
      getTemplateParameters().put("canBeEmpty", false);
    }
    if (getTemplateParameters().get("multivalue") == null) {
      getTemplateParameters().put("multivalue", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, or else from the labeled input name of
    // userSelector. It is also set as the refresh element id, so a refresh targets the outer div
    // written below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true, it has already handled the output and none of the visible
    // markup is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("userSelector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("userSelector"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Picks the markup branch: multi-select when "multivalue" is true, otherwise single-select.
    // onEnter guarantees the value is not null.
    if ((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multivalue")) {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueMultiSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute uses the same id lookup as the multi combobox div, so the label
      // points at that widget.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultUserFieldValueSelector.Default_values", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Registers the multi-value input under the defaultValueMultiSelector name, seeded with the
      // whole "initialValues" iterable. The result is converted to a string twice, for the div's
      // _valueId and for the input's valueId.
      Iterable<Entity> value = builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(new InputValue(((Iterable<Entity>) ((DefaultUserFieldValueSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("initialValues"))), ParameterUtil.<Iterable<Entity>>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueMultiSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
      // The converted value is HTML-escaped, because it lands inside a quoted attribute.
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
      // The input's name comes from the same labeled input name used when registering the value,
      // which ties the posted field to this input.
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"))));
      builderContext.append("\" autocomplete=\"off\" valueId=\"");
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultUserFieldValueSelector.Values_that_will_be_set_in_the_field_for_new_issues", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div class=\"jt-fieldset-pair\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueSelectorLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelectorLabel"))));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultUserFieldValueSelector.Default_value", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // The single-select form seeds its input with only the first entity of "initialValues", via
      // getFirst, and registers it with the multi-value flag false, so it yields one Entity.
      Entity value = ((Entity) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(QueryOperations.getFirst(((Iterable<Entity>) ((DefaultUserFieldValueSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("initialValues")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"), true), false));
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("defaultValueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" _valueId=\"");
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // With no user selected, the input gets the "empty" CSS class; otherwise the class attribute
      // is left blank.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // The visible text is getDefaultValue() when no user is selected. That is the localized "no
      // default value" message when canBeEmpty is true, and null otherwise. When a user is
      // selected, the text is the user's visible name with login, read through the User persistent
      // class.
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? ((DefaultUserFieldValueSelector_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getDefaultValue() : new _FunctionTypes._return_P1_E0<String, Entity>() {

        public String invoke(Entity field) {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(field, "User")).getVisibleNameWithLogin(field);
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultUserFieldValueSelector.Value_that_will_be_set_in_the_field_for_new_issues", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // Closes the outer userSelector div, which both branches leave open.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Multi-value mode returns every labeled input value of the multi combobox. Single mode wraps
   * the one labeled value of the single combobox in a singleton, so callers get an Iterable in
   * both modes. Depends on onEnter having set "multivalue".
   */
  public Iterable<Entity> getSelectedValues() {
    if ((Boolean) getTemplateParameters().get("multivalue")) {
      return ControllerOperations.<Entity>getLabeledInputValues(getWidget(ParameterUtil.getParameterString("defaultValueMultiSelector")).getWidgetId(), Entity.class, true);
    } else {
      return QueryOperations.<Entity>singleton(ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("defaultValueSelector")).getWidgetId(), Entity.class));
    }
  }

  /**
   * Gives the placeholder text for "no user". It is a localized message only when "canBeEmpty" is
   * true, and null otherwise. Both the rendered input and the single-select list use it.
   */
  private String getDefaultValue() {
    if ((Boolean) getTemplateParameters().get("canBeEmpty")) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DefaultUserFieldValueSelector_TemplateController.No_default_value");
    } else {
      return null;
    }
  }

  /**
   * Builds the script that fills the multi combobox: cr.findGlobal(widgetId, []).update([...])
   * with one object per entry of "users". Example: with users A and B where only A is preselected,
   * the array becomes {checked: true, text: "A…", id: "…"},{checked: false, text: "B…", id: "…"}.
   */
  public String getdefaultValueMultiSelectorData(final String prefix, final Integer skip) {
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueMultiSelector"))));
        builderContext.append("\", []).update([");
        // first keeps a comma from being written before the first array element.
        boolean first = true;
        // Registers the input again, with the same seed and posted name as renderTemplate, so the
        // checked flags match the selection shown in the markup.
        Iterable<Entity> checkedItems = InputUtil.<Entity>toSequence(builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(new InputValue(((Iterable<Entity>) (Iterable<Entity>) getTemplateParameters().get("initialValues"))), ParameterUtil.<Iterable<Entity>>getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true), true));
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = (_FunctionTypes._return_P1_E0<? extends String, ? super Entity>) new _FunctionTypes._return_P1_E0<String, Entity>() {

          public String invoke(Entity user) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
          }
        };
        // Lists every entry of "users" without paging; prefix and skip do not narrow the list.
        for (Entity r : Sequence.<Entity>fromIterable(((Iterable<Entity>) (Iterable<Entity>) getTemplateParameters().get("users")))) {
          String v = renderer.invoke(r);
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{checked: ");
          // An entry is checked when it is among the registered input values.
          builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
          builderContext.append(", text: \"");
          builderContext.append(JsStringUtil.stringLiteral(v));
          builderContext.append("\", id: \"");
          // The id is the entity's string form from the typeConvertManager bean, which is what the
          // client reports back as the chosen value.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"}");
        }
        builderContext.append("]);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * Builds the script that fills the single combobox. It first declares the array "a" of choices,
   * optionally led by an empty choice, and then calls update(a) on the widget. The records are the
   * "users" parameter.
   */
  public String getdefaultValueSelectorData(final String prefix, final Integer skip) {
    Iterable<Entity> records = ((Iterable<Entity>) (Iterable<Entity>) getTemplateParameters().get("users"));
    boolean remote = false;
    int step = 20;
    // These ints are held in Wrappers because the anonymous builder below can only capture final
    // variables, yet it has to update them.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window is set to from = 0 and to = the full record count, so every user is emitted.
    // Example: with 45 users, skip(records, 0) is walked and the loop stops after 45 items.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // an empty choice leads the list when the field may stay empty
        String emptyValue = getDefaultValue();
        // getDefaultValue returns null when canBeEmpty is false, so no empty choice is added then.
        // When the choice is added, first is cleared, so the first user entry gets a leading
        // comma.
        if (emptyValue != null && emptyValue.length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          // The empty choice has id "" and empty: true, so the client can tell it apart from a
          // real user id.
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = (_FunctionTypes._return_P1_E0<? extends String, ? super Entity>) new _FunctionTypes._return_P1_E0<String, Entity>() {

          public String invoke(Entity field) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(field, "User")).getVisibleNameWithLogin(field);
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.<Entity>fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // count caps the output at to.value items after the skipped offset.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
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
        // If items remain after the cap, size stays at to. Otherwise size becomes the exact number
        // seen, from + count. Example: 45 records with from 0 gives count 45, no next item, so
        // size and to become 45 and exactSize becomes true.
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
        // The widget is looked up by the defaultValueSelector widget id, JavaScript-escaped, and
        // then receives the array built above.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueSelector"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
