/*
 * Renders the form fragment for choosing the default user group value or values that new issues
 * receive. The "multivalue" template parameter selects a multi-select or a single-select combobox.
 * onEnter fills in missing flags before renderTemplate emits the HTML and registers each widget's
 * input value, seeded from "initialValues". Each widget's Load event calls its data method, which
 * builds JavaScript listing every UserGroup and returns it to the client as an eval response.
 * getSelectedValues reads back the submitted choice as an Iterable in either mode.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DefaultGroupFieldValueSelector_HtmlTemplateComponent extends TemplateComponent {
  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * The constructors without an explicit name use the template name
   * "DefaultGroupFieldValueSelector". In every constructor the first super argument is the action
   * controller and the second is the parent component; either may be null.
   */
  public DefaultGroupFieldValueSelector_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DefaultGroupFieldValueSelector", templateParameters);
  }
  public DefaultGroupFieldValueSelector_HtmlTemplateComponent() {
    super(null, null, "DefaultGroupFieldValueSelector");
  }
  @Override
  protected void initEventHandlers() {
    // Each combobox widget gets a Load handler. It reads the "prefix" and "skip" event parameters,
    // builds the option-list script with the matching data method, and sends the script back as an
    // eval response so the client runs it.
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
  @Override
  protected void onEnter() {
    // A null check also catches a key mapped explicitly to null. Defaulting "multivalue" to false
    // matters because renderTemplate and getSelectedValues cast it to Boolean and unbox it, which
    // would throw NullPointerException on null.
    if (getTemplateParameters().get("canBeEmpty") == null) {
      getTemplateParameters().put("canBeEmpty", false);
    }
    if (getTemplateParameters().get("multivalue") == null) {
      getTemplateParameters().put("multivalue", false);
    }
  }
  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The block's element id is computed and recorded as the refresh element before
    // tryRenderHidden. It is therefore set even when the hidden path returns early.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"));

    setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing else is written, not even the wrapper div.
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
    // The unboxed flag chooses which markup is emitted. Only the chosen widget's label, combobox
    // and description are rendered: either "defaultValueMultiSelector" or "defaultValueSelector".
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("multivalue")) {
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
      builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector")));
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultGroupFieldValueSelector.Default_values", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // The whole "initialValues" sequence seeds the multi-select input, and the final argument is
      // true here but false in the single-value branch. The value returned by registerInputValue,
      // not the raw parameter, is what gets serialized below. The page therefore shows whatever
      // value the registration settles on.
      Iterable<Entity> value = builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(new InputValue<Iterable<Entity>>((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValues")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true), true);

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
      // The value is converted to a string, then HTML-escaped. The same text goes into the
      // container's _valueId and the input's valueId, so the two attributes always agree.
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
      // Unlike the single-value input, this input carries no visible value or "empty" class. Only
      // valueId records the current selection.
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
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultGroupFieldValueSelector.Values_that_will_be_set_in_the_field_for_new_issues", builderContext);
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
      builderContext.append("\"");
      builderContext.append(">");
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultGroupFieldValueSelector.Default_value", builderContext);
      builderContext.append("</label>");
      builderContext.appendNewLine();
      // Only the first element of "initialValues" seeds the single selector. For initial values
      // [A, B], the combobox starts on A.
      Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(new InputValue<Entity>(QueryOperations.getFirst((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValues"))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueSelector"), true), false);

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
      // The class attribute is always written. It holds "empty" only when no group is selected,
      // and is an empty string otherwise.
      if (EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // The visible text comes from the same name renderer used by both data methods, so the
      // initial text matches the dropdown entries. With no value selected, an empty string is
      // written instead and the renderer is not called.
      builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ?
        "" :
        new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return PrimitiveAssociationSemantics.<String>get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        }.invoke(value)
      )));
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
      ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("DefaultGroupFieldValueSelector.Value_that_will_be_set_in_the_field_for_new_issues", builderContext);
      builderContext.append("</div>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    // This closes the outer div opened with the selector id, undoing the indent that followed it.
    // Both branches must leave the indent balanced for this to line up.
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Both modes return an Iterable, so callers can handle single and multiple selections the same
   * way. The single value is wrapped with QueryOperations.singleton. Each widget is looked up
   * through ParameterUtil.getParameterString applied to its name.
   */
  public Iterable<Entity> getSelectedValues() {
    if ((Boolean)getTemplateParameters().get("multivalue")) {
      return ControllerOperations.<Entity>getLabeledInputValues(getWidget(ParameterUtil.getParameterString("defaultValueMultiSelector")).getWidgetId(), Entity.class, true);
    } else {
      return QueryOperations.singleton(ControllerOperations.<Entity>getLabeledInputValue(getWidget(ParameterUtil.getParameterString("defaultValueSelector")).getWidgetId(), Entity.class));
    }
  }
  /**
   * Builds a script that finds the multi-select widget by its JavaScript-escaped id and calls
   * update with one object per UserGroup. Each object has checked, text and id. For groups A and B
   * with B selected, the array is [{checked: false, text: "A", id: …},{checked: true, text: "B",
   * id: …}].
   */
  public String getdefaultValueMultiSelectorData(final String prefix, final Integer skip) {
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();

        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "defaultValueMultiSelector"))));
        builderContext.append("\", []).update([");
        boolean first = true;
        // The input value is registered again here with the same arguments as during rendering.
        // The checked flags thus reflect the same posted-or-initial selection the page was drawn
        // with.
        Iterable<Entity> checkedItems = InputUtil.toSequence(builderContext.getCurrentTemplateComponent().<Iterable<Entity>>registerInputValue(new InputValue<Iterable<Entity>>((Iterable<Entity>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValues")), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("defaultValueMultiSelector"), true), true));
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer;
        renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return PrimitiveAssociationSemantics.<String>get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };
        // Every UserGroup is emitted in query order, with no paging. The `first` flag puts commas
        // only between items, so the array never starts with a comma.
        for (Entity r : Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("UserGroup"))) {
          String v = renderer.invoke(r);
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{checked: ");
          // The checked flag is a membership test of this group in the registered selection,
          // written as the literal true or false.
          builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
          builderContext.append(", text: \"");
          builderContext.append(JsStringUtil.stringLiteral(v));
          builderContext.append("\", id: \"");
          // The item id comes from the typeConvertManager bean's string form of the entity. Text
          // and id pass through JsStringUtil.stringLiteral so they are escaped for use inside the
          // double-quoted JavaScript strings.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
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
   * Builds a script that declares an array `a` of {text, id, empty: false} items for UserGroup
   * entities and then passes it to the single-select widget's update. size, to, from and exactSize
   * sit in Wrappers holders because the anonymous builder below assigns them, and Java closures
   * cannot assign captured locals.
   */
  public String getdefaultValueSelectorData(final String prefix, final Integer skip) {
    Iterable<Entity> records = QueryOperations.<Entity>queryGetAll("UserGroup");
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window starts at 0 and its limit equals the total count, so one response carries the
    // whole list. With 7 groups, from is 0, to is 7, and the loop emits all 7.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();

        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer;
        renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity group) {
            return PrimitiveAssociationSemantics.<String>get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
          }
        };

        int count = 0;
        // The loop skips `from` records and then stops after `to` items or when the records run
        // out, whichever comes first.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.<Entity>skip(records, from.value)).iterator();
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
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).<Entity>toString(r)));
          builderContext.append("\", empty: false}");
        }
        // After the loop, records left over mean the list was cut at `to`, so size becomes `to`.
        // Otherwise size becomes the exact count and exactSize is set. With 7 groups and from 0,
        // the iterator is exhausted, so size and to become 7 and exactSize is true.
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
        // The update call runs after `a` is fully declared in the same script, so the widget
        // receives the complete list in one call.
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
