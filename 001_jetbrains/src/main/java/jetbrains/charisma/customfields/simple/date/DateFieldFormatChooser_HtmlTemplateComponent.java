/*
 * Renders a labeled combobox for picking one of the date formats held by the date field formatter,
 * and serves the combobox's option list on demand. Before each render the formatter is fetched
 * from the "dateFieldType" bean into a field. Both renderTemplate and getdatefromatData read that
 * field, so they depend on that handler having run. When "enabled" is true the chooser can be
 * edited, and a change is passed to the "onChange" callback in the template parameters. Otherwise
 * a disabled text box shows the localized name of "initialValue". The Load event returns
 * JavaScript that fills the client combobox with every format entry.
 */
package jetbrains.charisma.customfields.simple.date;

import java.util.Iterator;
import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.MapSequence;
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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class DateFieldFormatChooser_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Set only by the before-render handler, so it stays null until the first render.
   */
  private DateFieldFormatter formatter;

  /**
   * The constructor variants differ only in whether the component sits under a parent component or
   * directly under an action controller, and in whether template parameters are given.
   */
  public DateFieldFormatChooser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, componentName, templateParameters);
  }

  public DateFieldFormatChooser_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String componentName) {
    super(null, parentTemplateComponent, componentName);
  }

  public DateFieldFormatChooser_HtmlTemplateComponent(TemplateActionController templateActionController, String componentName, Map<String, Object> templateParameters) {
    super(templateActionController, null, componentName, templateParameters);
  }

  public DateFieldFormatChooser_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String componentName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, componentName, templateParameters);
  }

  /**
   * Standalone instances use the fixed component name "DateFieldFormatChooser".
   */
  public DateFieldFormatChooser_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DateFieldFormatChooser", templateParameters);
  }

  public DateFieldFormatChooser_HtmlTemplateComponent() {
    super(null, null, "DateFieldFormatChooser");
  }

  protected void initEventHandlers() {
    // Reading the formatter again on each render picks up whatever formatter the date field type
    // holds at that moment. renderTemplate and getdatefromatData use the field without a null
    // check.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext buildContext) {


        DateFieldType type = (DateFieldType)
          ServiceLocator.getBean("dateFieldType");

        formatter = type.getFormatter();


      }
    };
    // On a change of the "datefromat" widget, the posted value is read as a String and handed to
    // the "onChange" callback, which must be a one-argument function in the template parameters.
    // The third function gives the handler the "enabled" parameter.
    addEventHandler(new TemplateEventHandler(getWidget("datefromat").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {




        (((_FunctionTypes._void_P1_E0) getTemplateParameters().get("onChange"))).invoke(ControllerOperations.getLabeledInputValue(getWidget(ParameterUtil.getParameterString("datefromat")).getWidgetId(), String.class));
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return (Boolean) getTemplateParameters().get("enabled");
      }
    }));
    // Serves the combobox's option list: the "prefix" and "skip" event parameters are read and
    // passed on, and the generated script is sent back for the client to evaluate.
    addEventHandler(new TemplateEventHandler(getWidget("datefromat").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = getdatefromatData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Defaults "enabled" to false, because renderTemplate unboxes it in two if tests and a missing
   * value would throw a NullPointerException there.
   */
  protected void onEnter() {
    if (getTemplateParameters().get("enabled") == null) {
      getTemplateParameters().put("enabled", false);
    }
  }

  /**
   * Emits a label, then either the editable combobox or a disabled input, then a description block
   * that is filled only when enabled. Indentation is raised once for each nested div and lowered
   * in the same order before each closing tag.
   */
  protected void renderTemplate(Map<String, Object> __codeImports, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair jt-fs-pair-left\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("datefromatLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("datefromatLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute points at the id of the "datefromat" widget, so the label targets
    // the combobox rendered below.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("datefromat")));
    builderContext.append("\">");
    builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.dateformatchooser.label", new Object[]{})));
    builderContext.append("</label>");
    builderContext.appendNewLine();
    if ((Boolean) (((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("enabled"))))) {
      // The input is registered under its posted name and seeded with "initialValue". The returned
      // value is the format id, which drives both the _valueId and valueId attributes and the text
      // that is shown.
      final String value = (String) ((String) builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(((String) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValue")))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("datefromat"), true), false));
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("datefromat"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("datefromat"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox\" style=\"width: 340px\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"><div class=\"inputWrapper\"><input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("datefromat"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // A null value gives the input the "empty" class, matching the styleClass of the empty entry
      // in the option list.
      if ((value == null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      // A null value shows the default format's name with its sample date. Any other id shows its
      // localized name with the sample printed by that id's formatter, or by the default formatter
      // when the id is not a known format.
      builderContext.append(HtmlStringUtil.html((value == null ? formatter.getLocalizedName(null) : new _FunctionTypes._return_P1_E0<String, String>() {
        public String invoke(String i) {
          return formatter.getLocalizedName(i);
        }
      }.invoke(value))));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/></div><a class=\"arrow\">&nbsp;</a></div>");
      builderContext.appendNewLine();
    } else {
      // Read-only view: the localized name of "initialValue" is shown in a disabled text input
      // instead of the combobox.
      builderContext.appendIndent();
      builderContext.append("<input");
      builderContext.append(" disabled=\"true\"");
      builderContext.append(" class=\"jt-input ring-input\"");
      builderContext.append(" style=\"width: 340px\"");
      builderContext.append(" type=\"text\" value=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(formatter.getLocalizedName(((String) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("initialValue"))))), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName(""), true), false)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-descr\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // The help text appears only when the chooser is editable; the surrounding div is emitted
    // either way.
    if ((Boolean) (((Boolean) (builderContext.getCurrentTemplateComponent().getTemplateParameters().get("enabled"))))) {
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.dateformatchooser.description", new Object[]{})));
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  public String getdatefromatData(String query, Integer skip) {
    // Option ids are the keys of the entries map, so options come out in the order in which
    // setFormats inserted them.
    Iterable<String> records = MapSequence.fromMap(formatter.getEntries()).keySet();
    final boolean remote = false;
    final int step = 20;

    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window spans the whole list: from is 0 and to equals the entry count.
    size.value = Sequence.fromIterable(records).count();

    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;



        {
          // The leading option uses the default format's name, is flagged empty and carries the
          // "empty" style class. Clearing first here makes the next option start with a comma.
          String emptyValue = formatter.getLocalizedName(null);
          if (emptyValue != null && emptyValue.length() > 0) {
            builderContext.append("{text: \"");
            builderContext.append(JsStringUtil.stringLiteral(emptyValue));
            builderContext.append("\", id: \"");

            builderContext.append("\", empty: true, styleClass: \"empty\"");
            builderContext.append("}");


            first = false;
          }
        }


        _FunctionTypes._return_P1_E0<? extends String, ? super String> renderer = new _FunctionTypes._return_P1_E0<String, String>() {
          public String invoke(String i) {
            {
              return formatter.getLocalizedName(i);
            }
          }
        }
        ;
        int count = 0;
        // Skips from entries and stops after to of them; with from at 0 and to at the size, all
        // entries are written.
        Iterator<String> iter = Sequence.fromIterable(records).skip(from.value).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          final String r = iter.next();
          // first keeps commas between objects only, giving for example [{...},{...}] with no
          // leading or trailing comma.
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the key converted by the typeConvertManager bean and escaped as a JavaScript
          // string literal. The text is the key's localized name with its sample date.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false");
          builderContext.append("}");
        }


        // Size bookkeeping, traced with 3 entries: to is 3 and the loop writes all 3. The iterator
        // is then exhausted, so size becomes 0 + 3, to stays 3 and exactSize is set to true. The
        // other branch is taken only when the count limit stops the loop early.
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
        // The array is handed to the client widget found by the "datefromat" widget id, through
        // cr.findGlobal(...).update(a).
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "datefromat"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }

}
