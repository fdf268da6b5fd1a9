/*
 * Renders a form row where the user picks a replacement value for the object passed in the
 * "solution" template parameter, and serves the options for that picker. renderTemplate writes a
 * label and a combobox whose input is registered as a bound value. That value starts from the
 * solution's getNewValue, and on post its populator hands the chosen entity back through
 * setNewValue. When the client fires the combobox's Load event, the handler from initEventHandlers
 * calls getselectNewValueData and sends back the script it returns as an eval response. That
 * script lists the children of the bundle of the solution's getField() entity, minus that entity
 * itself, as a JavaScript array and feeds it to the combobox widget.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Iterator;
import java.util.Map;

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

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component that gets the template name "ReplaceDefaultPrototypeValueSolution" from the
 * two constructors that take no name; every other constructor passes the caller's name through.
 */
public class ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Child form: the action controller is left null and the parent component is given together with
   * the parameters.
   */
  public ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  /**
   * Top-level form: an action controller is given and the parent is left null.
   */
  public ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReplaceDefaultPrototypeValueSolution", templateParameters);
  }

  public ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent() {
    super(null, null, "ReplaceDefaultPrototypeValueSolution");
  }

  /**
   * Registers a single handler, on the Load event of the selectNewValue widget.
   */
  protected void initEventHandlers() {
    {
      addEventHandler(new TemplateEventHandler(getWidget("selectNewValue").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
        public void invoke() {

          // prefix is read as a String and skip as an Integer from the event parameters; the
          // result is JavaScript text, so it goes back as an eval response that the client runs to
          // refill the dropdown.
          String data = getselectNewValueData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }));
    }
  }

  /**
   * Writes the markup in document order through builderContext; each increaseIndent is matched by
   * a decreaseIndent before the closing outer div, so the indent level after rendering equals the
   * one before.
   */
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    {
      builderContext.appendIndent();
    }
    builderContext.append("<label");
    builderContext.append(" cn=\"");
    // cn holds the component's reference path for the label, and the label id is passed through
    // checkId before HTML escaping.
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectNewValueLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValueLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The for attribute points at the id derived for the selectNewValue input, which links the
    // label to the combobox below.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue")));
    builderContext.append("\">");

    ((Localizer) ServiceLocator.<Object>getBean("localizer")).localizedMsgForTemplateContent("ReplaceDefaultPrototypeValueSolution.Select_value_to_replace_with", builderContext);

    builderContext.append("</label>");
    builderContext.appendNewLine();
    {
      // registerInputValue ties the input parameter from getParameterStringWithPost to a bound
      // value seeded with the solution's current new value; its result, cast to Entity, is the
      // value rendered below and is null when nothing has been chosen yet.
      Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.<Entity>create(((ReplacePrototypeDefaultValueSolution) ((ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).getNewValue(), new ValuePopulator() {
        // Runs when the form is posted: reads the submitted parameter as an Entity and stores it
        // on the solution, so the current component here has to be of this class and carry a
        // "solution" parameter for the casts to succeed.
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          BoundValue<Entity> typedBv = _bv;

          ((ReplacePrototypeDefaultValueSolution) ((ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).setNewValue(typedBv.<Entity>getParameterValue(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"), true), false);
      {
        builderContext.appendIndent();
      }
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectNewValue"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"))));
      builderContext.append("\"");
      // _valueId here and valueId on the input below carry the same TypeConverterUtil string form
      // of value, keeping the wrapper and the input in step.
      builderContext.append(" class=\"combobox\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
      }
      builderContext.append("<div class=\"inputWrapper\">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
      }
      builderContext.append("<input name=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"))));
      builderContext.append("\" autocomplete=\"off\" class=\"");
      // With no value selected the input gets the class empty and an empty text; otherwise its
      // text is the entity's name property.
      if (com.jetbrains.teamsys.dnq.database.EntityOperations.equals(value, null)) {
        builderContext.append("empty");
      }
      builderContext.append("\" value=\"");
      builderContext.append(HtmlStringUtil.html(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
        public String invoke(Entity field) {
          return PrimitiveAssociationSemantics.<String>get(field, "name", String.class, null);
        }
      }.invoke(value)));
      builderContext.append("\" valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"/>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      {
        builderContext.appendIndent();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      {
        builderContext.appendIndent();
      }
      builderContext.append("<a class=\"arrow\">&nbsp;</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      {
        builderContext.appendIndent();
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    {
      builderContext.appendIndent();
    }
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds the dropdown script for the combobox. Candidates are the children of the bundle linked
   * from the solution's getField() entity, with that entity itself dropped by
   * EntityOperations.equals. The window starts at from = 0 and spans to = the full count, so every
   * candidate is listed. For example, a bundle with four children, one of which is that entity,
   * yields size 3 and a three-item array.
   */
  public String getselectNewValueData(final String prefix, final Integer skip) {
    //  fill here runtime dropdown data
    final Iterable<Entity> records = Sequence.fromIterable(((Iterable<Entity>) com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToMany(com.jetbrains.teamsys.dnq.association.AssociationSemantics.getToOne(((ReplacePrototypeDefaultValueSolution) getTemplateParameters().get("solution")).getField(), "bundle"), "children"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(com.jetbrains.teamsys.dnq.database.EntityOperations.equals(it, ((ReplacePrototypeDefaultValueSolution) getTemplateParameters().get("solution")).getField()));
      }
    });

    boolean remote = false;
    final int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size comes from QueryOperations.getSize on the filtered sequence; from, to and size are held
    // in Wrappers so the anonymous builder below can read and update them.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    // ContentBuilder.toString runs the closure with a builder context tied to this component and
    // returns the text it appended.
    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        {
          builderContext.appendIndent();
        }
        builderContext.append("var a = [");
        boolean first = true;
        final _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity field) {
            return PrimitiveAssociationSemantics.<String>get(field, "name", String.class, null);
          }
        };
        int count = 0;
        // Skips from records, then appends at most to entries; first suppresses the comma before
        // the first object so the literal stays valid, e.g. three names give [{…},{…},{…}].
        Iterator<Entity> iter = Sequence.fromIterable(((Iterable<Entity>) QueryOperations.skip(records, from.value))).iterator();
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // The name and the id from typeConvertManager both pass through
          // JsStringUtil.stringLiteral because they land inside double-quoted JavaScript strings.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.<Object>getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }
        // If records remain past the window, size is capped at to; otherwise the end was reached,
        // size becomes from + count and is marked exact. With from 0 and 3 records emitted, size
        // is 3 and exactSize is true.
        if (iter.hasNext()) {
          size.value = to.value;
        } else {
          size.value = from.value + count;
          to.value = size.value;
          exactSize.value = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        {
          builderContext.appendIndent();
        }
        // The script looks up the combobox's client object by its widget id, with an empty
        // argument list, and passes it the array a through update.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectNewValue"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, ReplaceDefaultPrototypeValueSolution_HtmlTemplateComponent.this);


    return data;
  }
}
