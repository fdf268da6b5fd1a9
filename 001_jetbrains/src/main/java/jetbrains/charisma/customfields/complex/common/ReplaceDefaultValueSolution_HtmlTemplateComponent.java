/*
 * Renders a labeled combobox for choosing the new value held by the "solution" template parameter,
 * which is a ReplaceDefaultValueSolution. During rendering, the solution's current new value is
 * registered as a bound input, and a populator writes the posted entity back into the solution
 * through setNewValue. The combobox's "Load" event calls getselectNewValueData and returns the
 * script it builds as an eval response. That script lists the other children of the field's bundle
 * as text and id pairs, then hands the list to the widget's update call.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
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

public class ReplaceDefaultValueSolution_HtmlTemplateComponent extends TemplateComponent {

  public ReplaceDefaultValueSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReplaceDefaultValueSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReplaceDefaultValueSolution_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReplaceDefaultValueSolution_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Constructors that take no template name use "ReplaceDefaultValueSolution". Any controller or
   * parent they don't take is passed to TemplateComponent as null.
   */
  public ReplaceDefaultValueSolution_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReplaceDefaultValueSolution", templateParameters);
  }

  public ReplaceDefaultValueSolution_HtmlTemplateComponent() {
    super(null, null, "ReplaceDefaultValueSolution");
  }

  @Override
  protected void initEventHandlers() {
    // Handles the "Load" event of the selectNewValue widget. It reads a String "prefix" and an
    // Integer "skip" from the request, builds the list script, and adds it as a command response
    // for the client to evaluate.
    addEventHandler(new TemplateEventHandler(
      getWidget("selectNewValue").getEventName("Load"),
      new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          String data = getselectNewValueData((String)ControllerOperations.getEventParameter("prefix", String.class), (Integer)ControllerOperations.getEventParameter("skip", Integer.class));
          addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
        }
      }));
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // Opens the outer wrapper. Each increaseIndent here and below is matched by a decreaseIndent
    // before the matching closing tag, so the three nested divs are indented and unindented in
    // reverse order.
    builderContext.appendIndent();builderContext.append("<div class=\"jt-fieldset-pair\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<label");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectNewValueLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The label's id comes from checkId on the "selectNewValueLabel" name. Its for attribute uses
    // the "selectNewValue" name, which the combobox div also uses for its own id, so the label
    // points at the combobox.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValueLabel")})));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    builderContext.append(ParameterUtil.getParameterString("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue")}));
    builderContext.append("\"");
    builderContext.append(">");

    ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReplaceDefaultValueSolution.Select_value_to_replace_with",builderContext,new Object[] {});
    builderContext.append("</label>");
    builderContext.appendNewLine();

    // Registers the solution's current new value as a bound input under the posted
    // "selectNewValue" parameter name, and keeps the returned entity as the value to render. On
    // submit, the populator converts the posted parameter to an Entity and stores it with
    // setNewValue.
    final Entity value = (Entity)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((ReplaceDefaultValueSolution)((ReplaceDefaultValueSolution_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).getNewValue(), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {

        // The populator finds the solution again through the provider's current template component
        // instead of capturing it from the enclosing render call.
        BoundValue<Entity> __bv = ((BoundValue<Entity>)_bv);((ReplaceDefaultValueSolution)((ReplaceDefaultValueSolution_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).setNewValue((Entity)__bv.getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"), true, new Object[] {}), false);

    builderContext.appendIndent();builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectNewValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[] {builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue")})));
    builderContext.append("\"");
    // The entity's string form goes into both the div's _valueId and the input's valueId,
    // HTML-escaped each time.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"), new Object[] {})));
    builderContext.append("\"");
    builderContext.append(" autocomplete=\"off\" class=\"");
    // The input gets the class "empty" only when no value is chosen. Otherwise the class attribute
    // is written as an empty string.
    if(EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\"");
    builderContext.append(" value=\"");
    // The visible text is the chosen entity's "name" property, or "" when there is none. Either
    // way it is HTML-escaped before being placed in the value attribute.
    builderContext.append(HtmlStringUtil.html((EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity s) {
        return (String)PrimitiveAssociationSemantics.get(s, "name", String.class, null);
      }
    }.invoke(value))));
    builderContext.append("\"");
    builderContext.append(" valueId=\"");
    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
    builderContext.append("\"");
    builderContext.append("/>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    // The arrow anchor sits beside the input wrapper inside the combobox div. The next two
    // decreaseIndent calls close the combobox and the outer wrapper.
    builderContext.appendIndent();builderContext.append("<a class=\"arrow\">&nbsp;</a>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  // Builds the script that fills the combobox with the other fields of the same bundle.
  public String getselectNewValueData(final String prefix, final Integer skip) {
    // Candidates are the "children" of the field's "bundle", with the field itself filtered out.
    // For example, a bundle with five children yields four entries.
    final Iterable<Entity> records = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(((ReplaceDefaultValueSolution)getTemplateParameters().get("solution")).getField(), "bundle"), "children")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity record) {
        return !(EntityOperations.equals(record, ((ReplaceDefaultValueSolution)getTemplateParameters().get("solution")).getField()));
      }
    });
    final boolean remote = false;
    final int step = 20;

    // These are one-element arrays because the anonymous builder below must change them, and Java
    // only lets inner classes capture locals that are effectively final.
    final int size[] = new int[1];
    final int to[] = new int[1];
    final int from[] = new int[1];
    final boolean exactSize[] = new boolean[]{false};

    // Because from starts at 0 and to starts at the full count, the loop below emits every
    // candidate.
    size[0] = QueryOperations.getSize(records);
    to[0] = size[0];
    from[0] = 0;

    final String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        _FunctionTypes._return_P1_E0 renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity e) {
            return (String)PrimitiveAssociationSemantics.get(e, "name", String.class, null);
          }
        };
        int count = 0;
        // Skips from[0] records and then emits up to to[0] of them. Each entry after the first is
        // preceded by a comma, so the array has no trailing comma.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from[0])).iterator();
        for(;iter.hasNext();) {
          if(count < to[0]) {
            ++count;
            Entity r = iter.next();
            if(!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Each entry's text is the record's "name" and its id is the typeConvertManager string
            // for the record. Both are escaped with JsStringUtil.stringLiteral and wrapped in
            // double quotes.
            builderContext.append(JsStringUtil.stringLiteral((String)renderer.invoke(r)));
            builderContext.append("\", id: \"");
            builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          } else {
            break;
          }
        }
        // If records remain after to[0] entries, size is capped at to. Otherwise the exact size is
        // from + count, so for four candidates size stays 4 and exactSize becomes true.
        if(iter.hasNext()) {
          size[0] = to[0];
        } else {
          size[0] = from[0] + count;
          to[0] = size[0];
          exactSize[0] = true;
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // Ends the script by looking up the selectNewValue widget by its escaped id and calling
        // update with the array. The result looks like: var a = [{text: "A", id: "x", empty:
        // false}]; cr.findGlobal("w", []).update(a);
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectNewValue"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
