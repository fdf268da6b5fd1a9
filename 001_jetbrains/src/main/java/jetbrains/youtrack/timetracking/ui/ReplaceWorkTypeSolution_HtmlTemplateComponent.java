/*
 * Renders a panel with a labeled combobox for choosing the work item type that should replace
 * another one, and serves the combobox's option list when the client asks for it. The "solution"
 * template parameter, a ReplaceTypesProblemSolution, is the state shared by both paths.
 * renderTemplate reads its replacement to prefill the input and registers a populator that writes
 * the posted entity back through setReplacement. getnewValueData reads its type so that type is
 * left out of the choices. initEventHandlers connects the "newValue" widget's Load event to
 * getnewValueData and sends the resulting script back to be evaluated.
 */
package jetbrains.youtrack.timetracking.ui;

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
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ReplaceWorkTypeSolution_HtmlTemplateComponent extends TemplateComponent {
  public ReplaceWorkTypeSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ReplaceWorkTypeSolution_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ReplaceWorkTypeSolution_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ReplaceWorkTypeSolution_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Used when there is neither a parent component nor an action controller; the template name is
   * fixed to "ReplaceWorkTypeSolution".
   */
  public ReplaceWorkTypeSolution_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ReplaceWorkTypeSolution", templateParameters);
  }

  /**
   * Same as above without template parameters, so getTemplateParameters().get("solution") is only
   * usable if parameters are supplied some other way.
   */
  public ReplaceWorkTypeSolution_HtmlTemplateComponent() {
    super(null, null, "ReplaceWorkTypeSolution");
  }

  /**
   * Registers one handler, for the Load event of the "newValue" combobox, which is how the option
   * list reaches the browser.
   */
  @Override
  protected void initEventHandlers() {
    // Captured so the anonymous handler can call this component's methods.
    final ReplaceWorkTypeSolution_HtmlTemplateComponent tmp = this;
    this.addEventHandler(new TemplateEventHandler(this.getWidget("newValue").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prefix and skip values come from the event's request parameters and are passed
        // through unchanged.
        String data = tmp.getnewValueData(ControllerOperations.<String>getEventParameter("prefix", String.class), ControllerOperations.<Integer>getEventParameter("skip", Integer.class));
        // The generated JavaScript text is returned as an eval response, so the client runs it and
        // fills the combobox.
        tmp.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id is the "id" parameter when present, otherwise the full labeled input name of
    // "selector"; the same value becomes the refresh target below.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, nothing further is written for this component.
    if (this.tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("selector"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // The id goes through checkId and is HTML-escaped before it is written into the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("selector"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-panel\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"jt-panel-content\">");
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
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newValueLabel"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newValueLabel"))));
    builderContext.append("\"");
    builderContext.append(" for=\"");
    // The label's for attribute falls back to the newValue input name, the same name the combobox
    // id below is derived from.
    builderContext.append(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newValue")));
    builderContext.append("\">");
    (ServiceLocator.<Localizer>getBean("localizer")).localizedMsgForTemplateContent("ReplaceWorkTypeSolution.Select_type_to_replace_with", builderContext);
    builderContext.append("</label>");
    builderContext.appendNewLine();
    // Binds the combobox to the solution's current replacement: the bound value provides the
    // entity rendered here, and on post the populator converts the posted parameter to an Entity
    // and stores it with setReplacement on the same "solution" parameter.
    Entity value = builderContext.getCurrentTemplateComponent().<Entity>registerInputValue(BoundValue.<Entity>create(((ReplaceTypesProblemSolution) ((ReplaceWorkTypeSolution_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).getReplacement(), new ValuePopulator() {
      public void populate(BoundValue _bv, ITemplateComponentProvider provider) {
        BoundValue<Entity> __bv = (BoundValue<Entity>) _bv;
        ((ReplaceTypesProblemSolution) ((ReplaceWorkTypeSolution_HtmlTemplateComponent) provider.getCurrentTemplateComponent()).getTemplateParameters().get("solution")).setReplacement(__bv.<Entity>getParameterValue(Entity.class));
      }
    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newValue"), true), false);
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("newValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newValue"))));
    builderContext.append("\"");
    // _valueId carries the string form of the selected entity, HTML-escaped, alongside the visible
    // name in the input below.
    builderContext.append(" class=\"combobox\" _valueId=\"");
    builderContext.append(HtmlStringUtil.html((String) TypeConverterUtil.<Entity>toString(value)));
    builderContext.append("\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<div class=\"inputWrapper\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<input name=\"");
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("newValue"))));
    builderContext.append("\" autocomplete=\"off\" class=\"");
    // A null selection marks the input with class "empty" and leaves its value blank.
    if (EntityOperations.equals(value, null)) {
      builderContext.append("empty");
    }
    builderContext.append("\" value=\"");
    // For a selected type, the visible text is its "name" property, with
    // WorkItemTypeImpl.getEmptyValue() as the default when the name is not set.
    builderContext.append(HtmlStringUtil.html((String) (EntityOperations.equals(value, null) ? "" : (new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, WorkItemTypeImpl.getEmptyValue());
      }
    }).invoke(value))));
    builderContext.append("\" valueId=\"");
    builderContext.append(HtmlStringUtil.html((String) TypeConverterUtil.<Entity>toString(value)));
    builderContext.append("\"/>");
    builderContext.appendNewLine();
    // Each closing tag is preceded by decreaseIndent, matching the increaseIndent after its
    // opening tag; the five closes here end the input wrapper, combobox, fieldset pair, panel
    // content and panel, in that order.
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
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Builds a script that declares an array of every WorkItemType except the one being replaced and
   * passes it to the "newValue" widget's update function. Each entry has the form {text: name, id:
   * string form, empty: false}.
   */
  public String getnewValueData(String prefix, Integer skip) {
    // The filter compares each type with the solution's getType(), so the type being replaced is
    // never offered as its own replacement.
    Iterable<Entity> records = Sequence.<Entity>fromIterable(QueryOperations.<Entity>queryGetAll("WorkItemType")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, ((ReplaceTypesProblemSolution) ReplaceWorkTypeSolution_HtmlTemplateComponent.this.getTemplateParameters().get("solution")).getType()));
      }
    });
    boolean remote = false;
    int step = 20;
    // Wrapper holders are used because the anonymous renderer below must read and change these
    // counters.
    final Wrappers._int size = new Wrappers._int();
    final Wrappers._int to = new Wrappers._int();
    final Wrappers._int from = new Wrappers._int();
    final Wrappers._boolean exactSize = new Wrappers._boolean(false);
    // size starts as the count of filtered records; to takes the same value and from is 0, so the
    // loop may emit every record from the start.
    size.value = (int) QueryOperations.<Entity>getSize(records);
    to.value = size.value;
    from.value = 0;
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("var a = [");
        {
          // first ensures commas appear only between entries. For example, with types A, B and C,
          // where A is being replaced, the output is var a = [{text: "B", ...},{text: "C", ...}];.
          boolean first = true;
          _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
            public String invoke(Entity it) {
              {
                return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, WorkItemTypeImpl.getEmptyValue());
              }
            }
          };
          int count = 0;
          // Iteration starts after from.value records and stops after to.value entries or when the
          // records run out, whichever comes first.
          Iterator<Entity> iter = Sequence.<Entity>fromIterable(QueryOperations.<Entity>skip(records, from.value)).iterator();
          while (iter.hasNext() && count < to.value) {
            count++;
            final Entity r = iter.next();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{text: \"");
            // Both the name and the id go through JsStringUtil.stringLiteral so that quotes or
            // backslashes in them cannot break the surrounding string literal.
            builderContext.append(JsStringUtil.<String>stringLiteral(renderer.invoke(r)));
            builderContext.append("\", id: \"");
            // The id is the entity's string form from the typeConvertManager bean.
            builderContext.append(JsStringUtil.<String>stringLiteral((ServiceLocator.<TypeConvertManager>getBean("typeConvertManager")).toString(r)));
            builderContext.append("\", empty: false}");
          }
          // If records remain after the limit, size is capped at to. Otherwise the exact total is
          // known: for example, from 0 and 5 entries written give size 5, to 5 and exactSize true.
          if (iter.hasNext()) {
            size.value = to.value;
          } else {
            size.value = from.value + count;
            to.value = size.value;
            exactSize.value = true;
          }
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The widget is looked up by the id of this component's "newValue" widget, and update(a)
        // hands it the array built above.
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.<String>stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "newValue"))));
        builderContext.append("\", []).update(a)");
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
