/*
 * Builds the HTML editor for a multi-value build custom field on an issue: an editable combobox
 * when the field wrapper allows writing, otherwise a plain read-only block. onEnter must run
 * first, since it resolves the wrapper from the "cf" and "issue" template parameters; every
 * handler and render method then reads that wrapper. renderTemplate writes markup and attaches a
 * "MultiBuildDecorators" child, and doBuildComponentTree attaches the same child with the same
 * parameters without writing markup. getvalueSelectorData produces the script that fills the
 * client combobox. Its output is embedded inline when the wrapper lazy-loads values, and it is
 * also returned by the selector's "Load" event.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.bl.HtmlComboBoxComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.htmlComponent.runtime.TypeConverterUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InputUtil;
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

public class MultiBuildFieldSelectorEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Assigned only in onEnter; the before-render handler, the event handlers and both render
   * methods dereference it, so calling any of them before onEnter throws a NullPointerException.
   */
  private MultiBundleFieldWrapper wrapper;
  /**
   * Refreshed from the wrapper's presentation by the before-render handler, just before each
   * render.
   */
  private String presentation;
  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MultiBuildFieldSelectorEditor", templateParameters);
  }

  public MultiBuildFieldSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiBuildFieldSelectorEditor");
  }

  @Override
  protected void initEventHandlers() {
    // Runs before each render and copies the wrapper's current presentation into the field, so the
    // value is fresh for every render.
    beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        presentation = wrapper.getPresentation();
      }
    };
    // The action for the selector's "change" event is empty. The third argument is a function that
    // reports the wrapper's current write access each time it is invoked.
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Reads the "prefix" and "skip" request parameters and sends the generated script back as
        // an eval response, so the client runs the combobox update call.
        String data = getvalueSelectorData((String) ControllerOperations.getEventParameter("prefix", String.class), (Integer) ControllerOperations.getEventParameter("skip", Integer.class));
        addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // The field type is looked up for the "cf" entity through the request-scoped data holder, and
    // that type creates the wrapper for the issue and field pair. The cast throws
    // ClassCastException if the field type yields a different wrapper class.
    wrapper = (MultiBundleFieldWrapper)IssueRequestDataHolder.get().getCustomFieldType(((Entity)getTemplateParameters().get("cf"))).getFieldWrapper(((Entity)getTemplateParameters().get("issue")), ((Entity)getTemplateParameters().get("cf")));
    // Captured so that the anonymous callback below can address this component's widgets.
    final MultiBuildFieldSelectorEditor_HtmlTemplateComponent it = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String message) {
        // When the wrapper reports a message, a highlight command carrying that message is queued
        // for the valueSelector widget.
        Widget.addCommandResponseSafe(it.getWidget(ParameterUtil.getParameterString("valueSelector")), HtmlComboBoxComponent.highlight(it.getWidget(ParameterUtil.getParameterString("valueSelector")).getWidgetId(), message));
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The write check picks between two layouts, and doBuildComponentTree repeats the same check
    // so that both phases see the same decorator parameters.
    if (wrapper.isWriteAccessible()) {
      builderContext.appendIndent();
      // The wrapper div's onclick handler calls the client function regMBC2 with the element and
      // the event; this handler appears only in the editable layout.
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regMBC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\">");
      // The decorator child receives the shared wrapper and a literal true write flag, and the
      // read-only branch passes false.
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", wrapper);
      childTemplateParameters.put("isWriteAccessible", true);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "MultiBuildDecorators";
          // An existing child of the same name is reused and only given the new parameters, so the
          // same child instance is kept across re-renders.
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          // Without a current component there is no parent, so the child is built detached, with
          // null controller, parent and name.
          childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("MultiBuildDecorators");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          // Registers the child under its template name so that later renders can find it through
          // getOldChildTemplateComponent.
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
      // Registers the selector as a bound input whose current value is wrapper.getFakeValue(). On
      // submit, the populator writes the posted entities back through setFakeValue. The returned
      // value goes into the _valueId attribute.
      Iterable<Entity> value = (Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
          final BoundValue<Iterable<Entity>> __bv = _bv;
          wrapper.setFakeValue(__bv.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      // The id comes from the component's labeled input name for "valueSelector", passed through
      // checkId and then HTML-escaped.
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"))));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // local="true" marks the combobox as one whose item list is embedded in the page.
      if (wrapper.lazyLoadValues()) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if (wrapper.lazyLoadValues()) {
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        // Embeds the full item script, produced with an empty prefix and a null skip, in a hidden
        // list div. The cast assumes the current template component is this editor.
        builderContext.append(HtmlStringUtil.html(((MultiBuildFieldSelectorEditor_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getvalueSelectorData("", (Integer)null)));
        builderContext.append("</div>");
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    } else {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" class=\"regCC\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", wrapper);
      childTemplateParameters.put("isWriteAccessible", false);
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent;
        if (currentTemplateComponent != null) {
          String childTemplateName = "MultiBuildDecorators";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("MultiBuildDecorators");
        TemplateComponent currentTemplateComponent1 = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent1 != null) {
          currentTemplateComponent1.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
      }
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (wrapper.isWriteAccessible()) {
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", wrapper);
      childTemplateParameters.put("isWriteAccessible", true);
      TemplateComponent childTemplateComponent;
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "MultiBuildDecorators";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          // With no current component, the child is created through its parameters-only
          // constructor and is not registered with any parent.
          childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(childTemplateParameters);
        }
      }
      // Recurses into the child so that the child's own subcomponents are attached as well.
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    } else {
      final Map<String, Object> childTemplateParameters = new StringHashMap();
      childTemplateParameters.put("wrapper", wrapper);
      childTemplateParameters.put("isWriteAccessible", false);
      TemplateComponent childTemplateComponent;
      {
        TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        if (currentTemplateComponent != null) {
          String childTemplateName = "MultiBuildDecorators";
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent != null) {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          } else {
            childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          }
          currentTemplateComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        } else {
          childTemplateComponent = new MultiBuildDecorators_HtmlTemplateComponent(childTemplateParameters);
        }
      }
      TemplateComponent.buildComponentTree(childTemplateComponent, builderContext);
    }
  }


  /**
   * Returns a JavaScript statement that looks up the selector widget by id and calls update with
   * one object for each possible value, in the wrapper's order. For example, with values A
   * (already selected) and B, the result is update([{checked: true, text: "A", id: ...,
   * styleClass: ...},{checked: false, text: "B", ...}]).
   */
  public String getvalueSelectorData(String prefix, Integer skip) {
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        // The widget id is escaped as a JavaScript string literal because it is placed inside
        // double quotes.
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
        builderContext.append("\", []).update([");
        boolean first = true;
        // The selection is read through the same bound input name as in renderTemplate, so checked
        // flags reflect the posted or stored fake value.
        final Iterable<Entity> checkedItems = InputUtil.<Entity>toSequence((Iterable<Entity>)builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
          public void populate(BoundValue _bv, ITemplateComponentProvider builderContext) {
            final BoundValue<Iterable<Entity>> __bv = _bv;
            wrapper.setFakeValue(__bv.getParameterValues(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true), true));
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity f) {
            // The item text is the entity's "name" property, and the default is null when the
            // property is absent.
            return (String)PrimitiveAssociationSemantics.get(f, "name", String.class, null);
          }
        };
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          public String invoke(Entity f) {
            // The style class comes from the entity's persistent Field class, which supplies the
            // colour for that value.
            return ((FieldImpl)DnqUtils.<FieldImpl>getPersistentClassInstance(f, "Field")).getMyColor(f);
          }
        };
        for (Entity r : Sequence.fromIterable((Iterable<Entity>) wrapper.getPossibleValues())) {
          String v = renderer.invoke(r);
          // The first flag puts a comma only between items, so an empty value list produces
          // update([]).
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{checked: ");
          builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
          builderContext.append(", text: \"");
          builderContext.append(JsStringUtil.stringLiteral(v));
          builderContext.append("\", id: \"");
          // The item id is the entity converted to a string by the "typeConvertManager" bean, and
          // the client sends this id back as the selected value.
          builderContext.append(JsStringUtil.stringLiteral(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(r)));
          builderContext.append("\", styleClass: \"");
          builderContext.append(JsStringUtil.stringLiteral(styleRenderer.invoke(r)));
          builderContext.append("\"}");
        }
        builderContext.append("]);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }, false, this);
    return data;
  }
}
