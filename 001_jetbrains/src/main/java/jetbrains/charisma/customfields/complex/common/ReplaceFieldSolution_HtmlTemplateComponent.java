/*
 * Renders a labeled combobox that lets the user pick the field a ReplaceFieldSolution should use
 * instead, and serves the combobox's list of options. renderTemplate writes the label and combobox
 * HTML and registers the solution's replaceWith entity as a bound input, so a posted selection is
 * written back through setReplaceWith. When the combobox widget fires its Load event, the handler
 * added in initEventHandlers calls getselectNewFieldData. That method turns the solution's
 * variants into a JavaScript array plus a call that updates the widget, and the handler sends the
 * script back as an eval response. Every member reads the same "solution" template parameter,
 * which must hold a ReplaceFieldSolution or the casts throw ClassCastException.
 */
package jetbrains.charisma.customfields.complex.common;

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

public class ReplaceFieldSolution_HtmlTemplateComponent extends TemplateComponent {
  public ReplaceFieldSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public ReplaceFieldSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public ReplaceFieldSolution_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public ReplaceFieldSolution_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors that take no template name use "ReplaceFieldSolution"; the others take the name,
   * parent and action controller from the caller and pass null for whichever is absent.
   */
  public ReplaceFieldSolution_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReplaceFieldSolution", templateParameters);
  }
  public ReplaceFieldSolution_HtmlTemplateComponent() {
    super(null, null, "ReplaceFieldSolution");
  }

  /**
   * The handler is keyed by the Load event name of the selectNewField widget, so it runs only when
   * that combobox asks for its options.
   */
  protected void initEventHandlers() {
    {
      addEventHandler(new TemplateEventHandler(this.getWidget("selectNewField").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The event parameters prefix and skip are read from the current request and passed
          // through as they arrive; either may be null if the client did not send it.
          String data = getselectNewFieldData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
          // The generated script is returned as a command response to be evaluated by the client,
          // rather than being written into the page.
          ReplaceFieldSolution_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }));
    }
  }

  /**
   * Output is nested through increaseIndent/decreaseIndent pairs that must stay balanced, or the
   * indentation of later output drifts: an outer pair div holding the label and the combobox div,
   * which in turn holds an input wrapper and an arrow link.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
      builderContext.append("<label");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectNewFieldLabel"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewFieldLabel")})));
      builderContext.append("\"");
      builderContext.append(" for=\"");
      // The label's for attribute is built from the name "selectNewField", the same name used for
      // the combobox div's id below, so the label points at the combobox.
      builderContext.append(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewField")}));
      builderContext.append("\">");
      final Localizer localizer = ((Localizer)ServiceLocator.getBean("localizer"));
      // The label text comes from the localizer bean, looked up by its message key and written
      // straight into the builder.
      localizer.localizedMsgForTemplateContent("ReplaceFieldSolution.Select_field_to_replace_with", builderContext, new Object[0]);
      builderContext.append("</label>");
      builderContext.appendNewLine();
    }
    {
      // The bound value starts as the solution's current replaceWith, and the populator copies the
      // posted entity back into it. The call returns the value to render, which drives the empty
      // class, the visible name and both value-id attributes below.
      Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((ReplaceFieldSolution)((ReplaceFieldSolution_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).getReplaceWith(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> __bv = _bv;
          ((ReplaceFieldSolution)((ReplaceFieldSolution_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).setReplaceWith((Entity)__bv.getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewField"), true, new Object[0]), false);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectNewField"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewField")})));
      builderContext.append("\"");
      // _valueId holds the selected entity converted to a string, so the widget script can tell
      // which option is chosen without parsing the visible text.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"inputWrapper\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<input name=\"");
          builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewField"), new Object[0])));
          builderContext.append("\" autocomplete=\"off\" class=\"");
          // With no selection the input gets the "empty" class and an empty value; otherwise the
          // class attribute stays blank.
          if(EntityOperations.equals(value, null)) {
            builderContext.append("empty");
          }
          builderContext.append("\" value=\"");
          // The visible text is the entity's name presentation from its
          // AbstractCustomFieldPrototype persistent class, HTML-escaped; a null value shows as an
          // empty string.
          builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<  String, Entity>() {
            public String invoke(Entity it) {
              return ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getNamePresentation(it);
            }
          }.invoke(value))));
          builderContext.append("\" valueId=\"");
          builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
          builderContext.append("\"/>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</div>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<a class=\"arrow\">&nbsp;</a>");
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
  /**
   * Builds the script sent back for the Load event: "var a = [...];" followed by
   * cr.findGlobal(widgetId, []).update(a). With variants named A and B the array is [{text: "A",
   * id: "...", empty: false},{text: "B", id: "...", empty: false}]; with no variants it is [] and
   * the widget is updated with an empty list.
   */
  public String getselectNewFieldData(final String prefix, final Integer skip) {
    Iterable<Entity> records = ((ReplaceFieldSolution)this.getTemplateParameters().get("solution")).getVariants();
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // The window starts at from = 0 and ends at to = the full size of the variants, so every
    // variant is written in one response.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<  String, Entity>() {
          public String invoke(Entity it) {
            return ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getNamePresentation(it);
          }
        };
        int count = 0;
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // The count bound stops at to even if the iterable yields more items than its reported
        // size.
        while(iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if(!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // Text and id are escaped with JsStringUtil.stringLiteral because they are placed inside
          // double-quoted JavaScript strings.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If items remain past the window, size is capped at to. Otherwise the exact size is from
        // plus the number written, e.g. 0 + 7 = 7 for seven variants.
        if(iter.hasNext()) {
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
        // The widget id is looked up from the current component, so the update reaches this
        // component's own combobox.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectNewField"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
