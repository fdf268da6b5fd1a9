/*
 * Renders a panel with a combobox for picking the replacement value held by the "solution"
 * template parameter, and answers that combobox's Load event with a JavaScript snippet that lists
 * the candidate entities. renderTemplate writes the HTML and registers a bound input whose
 * populator stores the submitted entity through setNewValue. initEventHandlers ties the
 * "selectNewValue" widget's Load event to getselectNewValueData, and the resulting script is
 * returned as an eval response. Both paths cast and read the same "solution" entry from the
 * template parameters, so that entry must be present before rendering or loading.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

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

public class ReplaceValueInIssuesSolution_HtmlTemplateComponent extends TemplateComponent {
  public ReplaceValueInIssuesSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReplaceValueInIssuesSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReplaceValueInIssuesSolution_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReplaceValueInIssuesSolution_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller, the template name falls back to
   * "ReplaceValueInIssuesSolution", and the next constructor does the same.
   */
  public ReplaceValueInIssuesSolution_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReplaceValueInIssuesSolution", templateParameters);
  }

  public ReplaceValueInIssuesSolution_HtmlTemplateComponent() {
    super(null, null, "ReplaceValueInIssuesSolution");
  }

  /**
   * Registers one handler, for the Load event of the "selectNewValue" widget; the event's "prefix"
   * and "skip" parameters are read from the request and passed on.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("selectNewValue").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        String data = ReplaceValueInIssuesSolution_HtmlTemplateComponent.this.getselectNewValueData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        // The generated script is queued as a command response, which the client evaluates.
        ReplaceValueInIssuesSolution_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  /**
   * Returns JavaScript that fills array a with one {text, id, empty:false} object per candidate
   * entity and then passes a to update() on the widget found by id.
   */
  public String getselectNewValueData(final String prefix, final Integer skip) {
    // Candidates are the "children" of the field's "bundle", excluding the entity equal to the
    // field itself; with five children, one of which is the field, four remain.
    final Iterable<Entity> records = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(((ReplaceValueInIssuesSolution) this.getTemplateParameters().get("solution")).getField(), "bundle"), "children")).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity it) {
        return !(EntityOperations.equals(it, ((ReplaceValueInIssuesSolution) ReplaceValueInIssuesSolution_HtmlTemplateComponent.this.getTemplateParameters().get("solution")).getField()));
      }
    });
    boolean remote = false;
    int step = 20;
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // Starting with from = 0 and to = the full filtered count makes the loop below emit every
    // candidate in one response.
    size.value = QueryOperations.getSize(records);
    to.value = size.value;
    from.value = 0;

    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        boolean first = true;
        // Each entry's display text is the entity's "name" property read as a String.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity item) {
            return (String) PrimitiveAssociationSemantics.get(item, "name", String.class, null);
          }
        };
        int count = 0;
        // Skips from.value records before iterating; here that is zero, so iteration starts at the
        // first candidate.
        Iterator<Entity> iter = Sequence.fromIterable(QueryOperations.skip(records, from.value)).iterator();
        // count caps the output at to.value items; with to equal to the full count, the cap only
        // matters if the sequence yields more than getSize reported.
        while (iter.hasNext() && count < to.value) {
          count++;
          Entity r = iter.next();
          // Writes a comma before every item except the first, so the array literal has no leading
          // or trailing separator.
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{text: \"");
          // The name is escaped as a JS string literal because it is placed between double quotes
          // in the script.
          builderContext.append(JsStringUtil.stringLiteral(renderer.invoke(r)));
          builderContext.append("\", id: \"");
          // The id is the entity's string form from the "typeConvertManager" bean, escaped the
          // same way.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", empty: false}");
        }

        // If items remain past the cap, size stays at to; otherwise size becomes the exact emitted
        // count, e.g. from 0 plus 4 items gives size 4 and sets exactSize.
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
        // The target widget id is resolved from the builder's current template component, so the
        // update reaches the rendered combobox.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "selectNewValue"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

      }
    }, false, this);
    return data;
  }

  /**
   * Emits nested divs: a panel, then a fieldset pair that holds a label and the combobox markup.
   */
  protected void renderTemplate(Map<String, Object> __templateParameters, final TBuilderContext builderContext) {
    // The element id is taken from the "id" request parameter, falling back to the full labeled
    // input name of "selector"; it also becomes the refresh element id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, it has handled the output and nothing else is written.
    if (this.tryRenderHidden(__templateParameters, builderContext, id)) {
      return;
    }
    {
      builderContext.appendIndent();
      // The outer div carries the "selector" ref path in cn, any template parameter attributes,
      // the checked id and the jt-panel class.
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"jt-panel\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        builderContext.appendIndent();
        builderContext.append("<div class=\"jt-panel-content\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        {
          builderContext.appendIndent();
          builderContext.append("<div class=\"jt-fieldset-pair\"");
          builderContext.append(">");
          builderContext.appendNewLine();
          builderContext.increaseIndent();
          {
            {
              builderContext.appendIndent();
              builderContext.append("<label");
              builderContext.append(" cn=\"");
              builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectNewValueLabel"));
              builderContext.append("\"");
              HtmlComponentUtil.addTemplateParamAttributes(builderContext);
              builderContext.append(" id=\"");
              builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValueLabel"))));
              builderContext.append("\"");
              builderContext.append(" for=\"");
              // The label's for attribute uses the id derived for "selectNewValue", which ties it
              // to the combobox div below.
              builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"))));
              builderContext.append("\">");
              ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ReplaceValueInIssuesSolution.Select_value_to_replace_with", builderContext);
              builderContext.append("</label>");
              builderContext.appendNewLine();
            }
            {
              // Registers the input value. The initial value is solution.getNewValue(); on submit,
              // the populator converts the posted parameter to an Entity and stores it with
              // setNewValue. The registered value is what the markup below displays.
              final Entity value = (Entity) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((ReplaceValueInIssuesSolution) ((ReplaceValueInIssuesSolution_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).getNewValue(), new ValuePopulator() {
                public void populate(BoundValue __bv, ITemplateComponentProvider builderContext) {
                  BoundValue<Entity> _bv = __bv;
                  ((ReplaceValueInIssuesSolution) ((ReplaceValueInIssuesSolution_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).setNewValue((Entity) _bv.getParameterValue(Entity.class));
                }
              }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"), true), false);
              {
                builderContext.appendIndent();
                builderContext.append("<div");
                builderContext.append(" cn=\"");
                builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selectNewValue"));
                builderContext.append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                builderContext.append(" id=\"");
                builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"))));
                builderContext.append("\"");
                builderContext.append(" class=\"combobox\"");
                // The condition is constant, so _valueId is always written, holding the converted
                // id of the current value, or of null when none is chosen.
                if (true) {
                  builderContext.append(" _valueId=\"");
                  builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                  builderContext.append("\"");
                }
                builderContext.append(">");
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
                    // The input name comes from the same labeled input name used when the value
                    // was registered, so posted data maps back to the bound value.
                    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selectNewValue"))));
                    builderContext.append("\"");
                    builderContext.append(" autocomplete=\"off\"");
                    builderContext.append(" class=\"");
                    // With no value selected, the input gets the class "empty" and an empty value
                    // attribute; otherwise it shows the entity's "name".
                    if (EntityOperations.equals(value, null)) {
                      builderContext.append("empty");
                    }
                    builderContext.append("\"");
                    builderContext.append(" value=\"");
                    builderContext.append(HtmlStringUtil.html(EntityOperations.equals(value, null) ? "" : new _FunctionTypes._return_P1_E0<String, Entity>() {
                      public String invoke(Entity item) {
                        return (String) PrimitiveAssociationSemantics.get(item, "name", String.class, null);
                      }
                    }.invoke(value)));
                    builderContext.append("\"");
                    builderContext.append(" valueId=\"");
                    // valueId repeats the converted id of the current value on the input itself.
                    builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
                    builderContext.append("\"");
                    builderContext.append("/>");
                    builderContext.appendNewLine();
                  }
                  // Each decreaseIndent matches an earlier increaseIndent, so closing tags line up
                  // with their opening tags.
                  builderContext.decreaseIndent();
                  builderContext.appendIndent();
                  builderContext.append("</div>");
                  builderContext.appendNewLine();
                  builderContext.appendIndent();
                  // The arrow anchor sits after the input wrapper, inside the combobox div.
                  builderContext.append("<a class=\"arrow\">&nbsp;</a>");
                  builderContext.appendNewLine();
                }
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("</div>");
                builderContext.appendNewLine();
              }
            }
          }
          // Closes the fieldset pair, panel content and panel divs in reverse order of opening.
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
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }
}
