/*
 * Renders a labelled combobox for picking the field that replaces an agile field, and serves the
 * combobox's option list. The "solution" template parameter, a ReplaceAgileFieldSolution, is the
 * state they share. Rendering shows its current replacement, and a posted choice is written back
 * into it. Its variants feed the option list. When the combobox widget fires its Load event, the
 * handler builds a JavaScript snippet from those variants and returns it as an eval response,
 * which updates the widget in the browser.
 */
package jetbrains.youtrack.agile.plugin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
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
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReplaceAgileFieldSolution_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors without an action controller pass null for it to the base class.
   */
  public ReplaceAgileFieldSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fieldRefName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, fieldRefName, templateParameters);
  }

  public ReplaceAgileFieldSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String fieldRefName) {
    super(null, parentTemplateComponent, fieldRefName);
  }

  public ReplaceAgileFieldSolution_HtmlTemplateComponent(TemplateActionController actionController, String fieldRefName, Map<String, Object> templateParameters) {
    super(actionController, null, fieldRefName, templateParameters);
  }

  public ReplaceAgileFieldSolution_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String fieldRefName, Map<String, Object> templateParameters) {
    super(actionController, parentTemplateComponent, fieldRefName, templateParameters);
  }

  /**
   * Without a parent or ref name, the component uses its template name "ReplaceAgileFieldSolution"
   * as the ref name.
   */
  public ReplaceAgileFieldSolution_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReplaceAgileFieldSolution", templateParameters);
  }

  public ReplaceAgileFieldSolution_HtmlTemplateComponent() {
    super(null, null, "ReplaceAgileFieldSolution");
  }

  /**
   * Wires the selectNewField widget's Load event. The event's prefix and skip parameters go to
   * getselectNewFieldData, and the returned script is sent back as an eval response, so the
   * browser runs it.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(this.getWidget("selectNewField").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String selectNewFieldData = getselectNewFieldData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(selectNewFieldData));
      }
    }));
  }

  protected void renderTemplate(Map<String, Object> root, final TBuilderContext b) {
    b.appendIndent();
    b.append("<div class=\"jt-fieldset-pair\"");
    b.append(">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<label");
    b.append(" cn=\"");
    b.append(b.getCurrentTemplateComponent().getRefPath("selectNewFieldLabel"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", b.getCurrentTemplateComponent().getFullLabeledInputName("selectNewFieldLabel"))));
    b.append("\"");
    b.append(" for=\"");
    // The for attribute points at the id built from the selectNewField name, the same name the
    // combobox div below takes its id from, so the label is tied to the combobox.
    b.append(ParameterUtil.getParameterString("id", b.getCurrentTemplateComponent().getFullLabeledInputName("selectNewField")));
    b.append("\">");
    ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReplaceAgileFieldSolution.Select_field_to_replace_with", b);
    b.append("</label>");
    b.appendNewLine();
    // Registers the combobox as a bound input. Its initial value is the solution's current
    // replacement. When the selectNewField parameter is posted, the populator converts it to an
    // Entity and stores it with setReplaceWith. The returned value drives the markup below.
    final Entity value = b.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.create(((ReplaceAgileFieldSolution) ((ReplaceAgileFieldSolution_HtmlTemplateComponent) b.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).getReplaceWith(), new ValuePopulator() {
      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
        BoundValue<Entity> typedValue = boundValue;
        ((ReplaceAgileFieldSolution) ((ReplaceAgileFieldSolution_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).setReplaceWith(typedValue.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(b.getCurrentTemplateComponent().getFullLabeledInputName("selectNewField"), true), false);
    b.appendIndent();
    b.append("<div");
    b.append(" cn=\"");
    b.append(b.getCurrentTemplateComponent().getRefPath("selectNewField"));
    b.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(b);
    b.append(" id=\"");
    b.append(HtmlStringUtil.html(b.checkId("id", b.getCurrentTemplateComponent().getFullLabeledInputName("selectNewField"))));
    b.append("\"");
    // _valueId carries the string form of the bound entity produced by TypeConverterUtil.
    b.append(" class=\"combobox\" _valueId=\"");
    b.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    b.append("\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<div class=\"inputWrapper\">");
    b.appendNewLine();
    b.increaseIndent();
    b.appendIndent();
    b.append("<input name=\"");
    b.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(b.getCurrentTemplateComponent().getFullLabeledInputName("selectNewField"))));
    b.append("\" autocomplete=\"off\" class=\"");
    // With no replacement chosen, the input gets class "empty" and an empty value. Otherwise the
    // value is the field's name presentation from the AbstractCustomFieldPrototype persistent
    // class.
    if (EntityOperations.equals(value, null)) {
      b.append("empty");
    }
    b.append("\" value=\"");
    b.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getNamePresentation(it);
      }
    }.invoke(value))));
    b.append("\" valueId=\"");
    // The input holds both the shown name and the entity's string form, which repeats the div's
    // _valueId.
    b.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    b.append("\"/>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.appendIndent();
    b.append("<a class=\"arrow\">&nbsp;</a>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
    b.decreaseIndent();
    b.appendIndent();
    b.append("</div>");
    b.appendNewLine();
  }

  /**
   * Reads the solution's variants and renders each one into a JavaScript array a as {text, id,
   * empty: false}. It then passes a to update on the selectNewField widget, found through
   * cr.findGlobal. The script text comes from ContentBuilder.
   */
  public String getselectNewFieldData(String prefix, Integer skip) {
    final Iterable<Entity> records = ((ReplaceAgileFieldSolution) this.getTemplateParameters().get("solution")).getVariants();
    final boolean remote = false;
    final int pageSize = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // from starts at 0 and to at the full count, so one call lists every variant. For example, 3
    // variants give from 0, to 3 and three entries.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext b) {
        b.appendIndent();
        b.appendIndent();
        // first puts commas only between entries, so an empty variant list yields "var a = [];".
        boolean first = true;
        b.append("var a = [");
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity it) {
            return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getNamePresentation(it);
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable((QueryOperations.skip(records, from.value))).iterator();
        // The loop ends at the end of the sequence or once to entries have been written, whichever
        // comes first.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            b.append(",");
          } else {
            first = false;
          }
          b.append("{text: \"");
          // The text and id values are escaped with JsStringUtil.stringLiteral before they go
          // inside the double quotes of the generated script.
          b.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          b.append("\", id: \"");
          // The id is the entity's string form from the typeConvertManager bean.
          b.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          b.append("\", empty: false}");
        }
        // If entries remain, size is capped at to. Otherwise the true total, from plus count, is
        // known, so size and to are set to it and exactSize is marked. With 3 variants the loop
        // ends with none left, giving size 3 and exactSize true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        b.append("];");
        b.appendNewLine();
        b.appendIndent();
        b.append("cr.findGlobal(\"");
        // The widget id is escaped as well, and cr.findGlobal gets it with an empty argument list
        // before update receives the array.
        b.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(b.getCurrentTemplateComponent(), "selectNewField"))));
        b.append("\", []).update(a)");
        b.append(";");
        b.appendNewLine();
        b.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
