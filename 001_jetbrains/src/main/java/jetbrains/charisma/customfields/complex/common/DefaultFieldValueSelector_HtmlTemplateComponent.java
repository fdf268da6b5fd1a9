/*
 * Renders a chooser for a field's default value or values, fills its drop-down list through
 * JavaScript, and reads the user's choice back. When the "multivalue" template parameter is true,
 * renderTemplate emits a multi-select combobox; otherwise it emits a single-value combobox whose
 * list starts with a "no default value" entry. In both cases, the selection is seeded from the
 * "initialValues" parameter. When a widget fires its Load event, the handler calls the matching
 * get…Data method, which builds a script from the "fields" parameter that calls update on the
 * client widget. onEnter must run before renderTemplate or getSelectedValues, because both unbox
 * "multivalue".
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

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

public class DefaultFieldValueSelector_HtmlTemplateComponent extends TemplateComponent {
  public DefaultFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DefaultFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DefaultFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DefaultFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * This constructor and the no-argument one have no parent or controller and use the fixed
   * template name "DefaultFieldValueSelector"; the factory's create() relies on the no-argument
   * form.
   */
  public DefaultFieldValueSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultFieldValueSelector", templateParameters);
  }

  public DefaultFieldValueSelector_HtmlTemplateComponent() {
    super(null, null, "DefaultFieldValueSelector");
  }

  /**
   * Both handlers follow the same pattern: the widget's Load event reads the "prefix" and "skip"
   * event parameters and passes them to the matching data method. The script that method returns
   * is queued as an eval response, so the browser runs it and fills the list.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("defaultValueMultiSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getdefaultValueMultiSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("defaultValueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getdefaultValueSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Missing flags are set to false here so that later (Boolean) casts of "multivalue" never unbox
   * null. A caller-supplied value, including an explicit false, is left untouched.
   */
  protected void onEnter() {
    {
      if (getTemplateParameters().get("canBeEmpty") == null) {
        getTemplateParameters().put("canBeEmpty", false);
      }
      if (getTemplateParameters().get("multivalue") == null) {
        getTemplateParameters().put("multivalue", false);
      }
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The outer element's id comes from an "id" parameter when one is present; otherwise it falls
    // back to the full labeled input name of "selector". The same id becomes the refresh element,
    // so a partial re-render replaces this whole block.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"));
    setRefreshElementId(id);
    // Stop here if the template was rendered as hidden
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // This branch decides the markup shape: true gives the multi-select widget and a plural label,
    // false gives the single-select widget with an empty option. The cast is only safe because
    // onEnter has filled in a default.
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
      // The label's for attribute points at the id chosen for the multi selector, so clicking the
      // label targets that widget.
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector")));
      builderContext.append("\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultFieldValueSelector.Default_values", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // value receives what registerInputValue returns for the multi selector's posted input name,
      // seeded with the whole "initialValues" sequence. The third argument is true here and false
      // in the single-value branch.
      Iterable<Entity> value;
      // Component registration
      
          value = (Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(
            new InputValue(
              (Iterable<Entity>)((DefaultFieldValueSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("initialValues")
            )
            , ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true)
            , true
          );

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
      // The client combobox reads its current selection from _valueId. That attribute holds the
      // TypeConverterUtil string form of value, HTML-escaped; the inner input repeats it as
      // valueId.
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
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"))));
      builderContext.append("\" autocomplete=\"off\"");
      builderContext.append(" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The arrow anchor is the drop-down trigger beside the input. It sits inside the combobox
      // div but outside inputWrapper.
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      // The description text under the widget is localized at render time through the "localizer"
      // bean.
      builderContext.append("<div class=\"jt-fieldset-descr\">");
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultFieldValueSelector.Values_that_will_be_set_in_the_field_for_new_issues", builderContext);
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultFieldValueSelector.Default_value", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Only the first element of "initialValues" seeds the single selector, so any further
      // initial values are not shown in this mode.
      Entity value;
      // Component registration
      
          value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(
            new InputValue(
              QueryOperations.<Entity>getFirst((
                Iterable<Entity>)((DefaultFieldValueSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("initialValues")
              ))
            , ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"), true)
            , false
          );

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
      // With no current value, the input gets the "empty" class, and its visible text becomes the
      // localized no-default-value message from getEmptyElementText. Otherwise the text is the
      // field's presentation, obtained through its FieldImpl persistent class instance.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null)
        ? ((DefaultFieldValueSelector_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getEmptyElementText()
        : new _FunctionTypes._return_P1_E0<String, Entity>(){
        // The anonymous function is built and invoked immediately, so it is evaluated only on the
        // non-null side of the conditional.
        public String invoke(Entity field) {
          return ((FieldImpl)DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field);
        }
      }.invoke(value)
      ));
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
      ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultFieldValueSelector.Value_that_will_be_set_in_the_field_for_new_issues", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // This closes the outer selector div. The decreaseIndent balances the increaseIndent made
    // after its opening tag.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * The submitted selection is read back from whichever widget renderTemplate produced, chosen by
   * the same "multivalue" flag. Multi mode returns every labeled input value for the multi widget.
   * Single mode wraps the one value in a singleton, so callers always receive an Iterable<Entity>.
   */
  public Iterable<Entity> getSelectedValues() {
    if ((Boolean) getTemplateParameters().get("multivalue")) {
      return ControllerOperations.<Entity>getLabeledInputValues(
        getWidget(ParameterUtil.getParameterString("defaultValueMultiSelector")).getWidgetId()
        , Entity.class,true
      );
    }
    return QueryOperations.<Entity>singleton(
      (Entity) ControllerOperations.<Entity>getLabeledInputValue(
        getWidget(ParameterUtil.getParameterString("defaultValueSelector")).getWidgetId()
        , Entity.class
      )
    );
  }

  /**
   * The same localized text is used both as the input's text when nothing is selected and as the
   * first option in the single-select list.
   */
  private String getEmptyElementText() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DefaultFieldValueSelector_TemplateController.No_default_value");
  }

  /**
   * This method builds a script of the form cr.findGlobal(widgetId, []).update([...]) for the
   * multi selector. It contains one object per entity in "fields", in iteration order. For fields
   * A and B with only B among the input values, the result is update([{checked: false, text: "A",
   * id: "…"},{checked: true, text: "B", id: "…"}]).
   */
  public String getdefaultValueMultiSelectorData(final String prefix, final Integer skip) {
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueMultiSelector"))));
        builderContext.append("\", []).update([");
        // The first flag ensures a comma is written only between items, never before the first one
        // or after the last.
        boolean first = true;
        // The input value is registered again here, so the checked flags reflect the posted
        // selection when one exists and "initialValues" otherwise.
        Iterable<Entity> checkedItems = InputUtil.toSequence((Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(
          new InputValue(
            (Iterable<Entity>)getTemplateParameters().get("initialValues")
          )
          , ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true)
          , true
        ));
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>(){
          public String invoke(Entity field) {
            return ((FieldImpl)DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field);
          }
        }
        ;
        // The whole "fields" sequence is emitted in one response, with no paging.
        for (Entity r : Sequence.fromIterable(((Iterable<Entity>)getTemplateParameters().get("fields")))) {
          String v = (String) renderer.invoke(r);
          if (first) {
            first = false;
          } else {
            builderContext.append(",");
          }
          builderContext.append("{checked: ");
          // Membership is tested with QueryOperations.contains against checkedItems. This marks
          // the matching entity as checked in the list.
          builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
          builderContext.append(", text: \"");
          builderContext.append(JsStringUtil.stringLiteral(v));
          builderContext.append("\", id: \"");
          // The option id is the entity's string form from the "typeConvertManager" bean, escaped
          // as a JavaScript string literal. The client sends this id back as the selected value.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"");
          builderContext.append("}");
        }
        builderContext.append("]);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

  /**
   * This method builds the list for the single selector in two steps. First it assigns a
   * JavaScript array to a; then it passes that array to update on the client widget. When the
   * empty-value text is non-empty, it comes first with an empty id; the entries from "fields"
   * follow.
   */
  public String getdefaultValueSelectorData(final String prefix, final Integer skip) {
    final Iterable<Entity> records = (Iterable<Entity>)getTemplateParameters().get("fields");
    boolean remote = false;
    int step = 20;
    // The int and boolean wrappers let the anonymous builder below modify these counters, because
    // Java closures can only capture final variables.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window starts as the whole sequence: from is 0, and both to and size equal the record
    // count. As a result, the loop below can emit every record.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        String emptyValue = getEmptyElementText();
        // The empty option is added only when the localized text is non-null and non-empty. Its id
        // is "", and it carries empty: true so the client can treat it as "no value".
        if (emptyValue != null && ((CharSequence) emptyValue).length() > 0) {
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(emptyValue));
          builderContext.append("\", id: \"\", empty: true, styleClass: \"empty\"");
          builderContext.append("}");
          first = false;
        }
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>(){
          public String invoke(Entity field) {
            return ((FieldImpl)DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field);
          }
        }
        ;
        int count = 0;
        // Records are taken from offset from, and at most to of them are emitted. With 3 records,
        // from is 0 and to is 3, so all 3 are written and the iterator ends exhausted.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        while (iter.hasNext() && count < to.value) {
          ++count;
          Entity r = iter.next();
          if (first) {
            first = false;
          } else {
            builderContext.append(",");
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\"");
          builderContext.append(", empty: false");
          builderContext.append("}");
        }
        // If records remain after the loop, size is capped at to. Otherwise size becomes from +
        // count, and to and exactSize record that the count is exact; in the 3-record case, size
        // ends at 0 + 3 = 3 and exactSize is true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        // The array literal is closed before the update call, so the script both defines a and
        // uses it in one evaluation.
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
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
