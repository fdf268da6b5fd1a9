/*
 * Renders an issue's multi-value bundle custom field as a clickable value link and, when the field
 * is writable, adds a combobox widget whose option list is produced as JavaScript. onEnter
 * resolves the field wrapper from the "cf" and "issue" template parameters and registers a
 * highlight callback. The before-render handler then caches the presentation, color class and
 * write access in fields that renderTemplate reads. getvalueSelectorData builds the option script
 * in two places: inline during rendering when lazyLoadValues() is true, and in reply to the
 * widget's "Load" event. Selected values are bound through registerInputValue, so submitted
 * entities flow back into the wrapper's fake value.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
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

public class MultiBundleSelectorEditor_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set in onEnter and dereferenced by every handler and by rendering, so onEnter must run before
   * the component renders or handles events.
   */
  private MultiBundleFieldWrapper wrapper;
  /**
   * Snapshot taken by the before-render handler; renderTemplate reads it through the current
   * template component rather than asking the wrapper again.
   */
  private boolean isWriteAccessible;
  private String presentation;
  private String cssClazz;

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    // Without a template name, the component uses its own name, "MultiBundleSelectorEditor".
    super(null, null, "MultiBundleSelectorEditor", templateParameters);
  }

  public MultiBundleSelectorEditor_HtmlTemplateComponent() {
    super(null, null, "MultiBundleSelectorEditor");
  }

  @Override
  protected void initEventHandlers() {
    this.beforeRenderHandler = new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        // The color class comes from the first entity of the wrapper's current value, looked up
        // through that entity's "Field" persistent class.
        presentation = wrapper.getPresentation();
        cssClazz = ((FieldImpl) DnqUtils.getPersistentClassInstance(QueryOperations.getFirst(wrapper.getValue()), "Field")).getMyColor(QueryOperations.getFirst(wrapper.getValue()));
        isWriteAccessible = wrapper.isWriteAccessible();
      }
    };
    // The change handler's action is empty; its second closure only reports the wrapper's current
    // write access.
    this.addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("change"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
      }
    }, new _FunctionTypes._return_P0_E0<Boolean>() {
      @Override
      public Boolean invoke() {
        return wrapper.isWriteAccessible();
      }
    }));
    this.addEventHandler(new TemplateEventHandler(getWidget("valueSelector").getEventName("Load"), new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        // Reads the "prefix" and "skip" event parameters, builds the option script and sends it
        // back as an eval response, so the client runs the generated update call.
        String data = getvalueSelectorData(((String) ControllerOperations.getEventParameter("prefix", String.class)), ((Integer) ControllerOperations.getEventParameter("skip", Integer.class)));
        MultiBundleSelectorEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(data));
      }
    }));
  }

  @Override
  protected void onEnter() {
    // The custom field type for the "cf" entity supplies the wrapper for this issue and field
    // pair; the cast expects that type to yield a MultiBundleFieldWrapper.
    wrapper = (MultiBundleFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType(((Entity) getTemplateParameters().get("cf"))).getFieldWrapper(((Entity) getTemplateParameters().get("issue")), ((Entity) getTemplateParameters().get("cf")));
    // Final alias so the anonymous callback below can reach this component.
    final MultiBundleSelectorEditor_HtmlTemplateComponent component = this;
    wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {
      @Override
      public void invoke(String message) {
        // Each message passed to the callback is sent as a highlight command for the valueSelector
        // combobox, looked up by its widget id.
        Widget.addCommandResponseSafe(component.getWidget(ParameterUtil.getParameterString("valueSelector", new Object[0])), HtmlComboBoxComponent.highlight((component.getWidget(ParameterUtil.getParameterString("valueSelector", new Object[0])).getWidgetId()), message));
      }
    });
  }

  @Override
  protected void renderTemplate(Map<String, Object> hash, TBuilderContext builderContext) {
    builderContext.appendIndent();
    // Both branches emit the same link markup; the writable branch also wraps it in a "regCC" div
    // whose click calls regMBC2.
    if (((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isWriteAccessible) {
      builderContext.append("<div class=\"regCC\" onclick=\"");
      builderContext.appendIndent();
      builderContext.appendIndent();
      builderContext.append("return regMBC2(this, event);");
      builderContext.appendNewLine();
      builderContext.appendNewLine();
      builderContext.append("\"><a");
      builderContext.append(" title=\"");
      // The field name and presentation are each HTML-escaped before going into the localized
      // title, and the whole message is escaped again for the attribute.
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MultiBundleSelectorEditor.{0}_{1}", new Object[]{builderContext, HtmlStringUtil.html(wrapper.getFieldNamePresentation()), HtmlStringUtil.html(presentation)})));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      builderContext.append(cssClazz);
      builderContext.append(" ");
      if (!(((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isWriteAccessible)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      // With vertical properties on, a color-mark span carries the value's color class; for the
      // priority field it also shows the first character, e.g. "Critical" gives "C", and a null or
      // empty presentation gives an empty mark.
      if (IssueRequestDataHolder.get().getVerticalProperties()) {
        builderContext.append("<span class=\"attribute-color-mark ");
        builderContext.append(cssClazz);
        builderContext.append("\">");
        if (IssueRequestDataHolder.get().isVerticalPropertiesIssuePriorityField(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")))) {
          builderContext.append(HtmlStringUtil.html(isEmpty_e8s6ls_a0a0a0a0a3a0a0f0a0a0a0b0b0c(presentation) ? "" : presentation.charAt(0)));
        }
        builderContext.append("</span>");
      }
      builderContext.append("");
      builderContext.append(HtmlStringUtil.html(presentation));
      if (IssueRequestDataHolder.get().getVerticalProperties() && isWriteAccessible) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a></div>");
    } else {
      builderContext.append("<a");
      builderContext.append(" title=\"");
      builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MultiBundleSelectorEditor.{0}_{1}", new Object[]{builderContext, HtmlStringUtil.html(wrapper.getFieldNamePresentation()), HtmlStringUtil.html(presentation)})));
      builderContext.append("\"");
      builderContext.append(" class=\"attribute ");
      builderContext.append(cssClazz);
      builderContext.append(" ");
      // In this branch isWriteAccessible is false, so the link always gets the "disabled" class.
      if (!(((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isWriteAccessible)) {
        builderContext.append("disabled");
      }
      builderContext.append("\"");
      builderContext.append(" href=\"javascript:void(0)\">");
      if (IssueRequestDataHolder.get().getVerticalProperties()) {
        builderContext.append("<span class=\"attribute-color-mark ");
        builderContext.append(cssClazz);
        builderContext.append("\">");
        if (IssueRequestDataHolder.get().isVerticalPropertiesIssuePriorityField(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")))) {
          builderContext.append(HtmlStringUtil.html(isEmpty_e8s6ls_a0a0a0a0a3a0a0d0a0a0a0a1a1a2(presentation) ? "" : presentation.charAt(0)));
        }
        builderContext.append("</span>");
      }
      builderContext.append("");
      builderContext.append(HtmlStringUtil.html(presentation));
      if (IssueRequestDataHolder.get().getVerticalProperties() && isWriteAccessible) {
        builderContext.append("<span class=\"ring-font-icon ring-font-icon_caret-down\"></span>");
      }
      builderContext.append("</a>");
    }
    // Only writable fields get the combobox; read-only fields end with the plain link.
    if (((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).isWriteAccessible) {
      // Registers the valueSelector input with the wrapper's fake value as its start value; on
      // submit, the populator parses the posted Entity parameters and stores them with
      // setFakeValue. The returned value is the one rendered as _valueId.
      Iterable<Entity> value = (Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
        public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
          BoundValue<Iterable<Entity>> typedValue = boundValue;
          wrapper.setFakeValue((Iterable) typedValue.getParameterValues(Entity.class));
        }
      }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true, new Object[0]), true);
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      // The cn attribute and the checked id both come from the same valueSelector name, tying the
      // markup to the widget that the event handlers look up.
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("valueSelector"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector")})));
      builderContext.append("\"");
      builderContext.append(" class=\"combobox bind\" _valueId=\"");
      // The bound entities are turned into one string for the _valueId attribute.
      builderContext.append(HtmlStringUtil.html(TypeConverterUtil.toString(value)));
      builderContext.append("\"");
      // When lazyLoadValues() is true, the element is marked local and the full option script is
      // embedded in a hidden comboboxList div; otherwise no list is embedded here, and the Load
      // handler is the code path that produces it.
      if (wrapper.lazyLoadValues()) {
        builderContext.append(" local=\"true\"");
      }
      builderContext.append(">");
      if (wrapper.lazyLoadValues()) {
        builderContext.append("<div style=\"display: none\" class=\"comboboxList\">");
        // The script is built with an empty prefix and a null skip, and it is HTML-escaped because
        // it sits in element text.
        builderContext.append(HtmlStringUtil.html(((MultiBundleSelectorEditor_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).getvalueSelectorData("", null)));
        builderContext.append("</div>");
      }
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
    builderContext.appendNewLine();
  }

  /**
   * Produces a script of the form cr.findGlobal("<widgetId>", []).update([...]) with one object
   * per possible value. For example, with possible values A and B where only B is bound, it emits
   * {checked: false, text: "A", ...},{checked: true, text: "B", ...}. The text is rendered with
   * this component as the current template component.
   */
  public String getvalueSelectorData(final String prefix, final Integer skip) {
    String data = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.appendIndent();
        builderContext.append("cr.findGlobal(\"");
        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "valueSelector"))));
        builderContext.append("\", []).update([");
        // Tracks the first item so that commas go only between objects, never before the first.
        boolean first = true;
        // Registers the same bound input again, so the checked flags follow the currently bound
        // value, whether submitted or taken from the fake value.
        Iterable<Entity> checkedItems = InputUtil.toSequence((Iterable) builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(wrapper.getFakeValue(), new ValuePopulator() {
          public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
            BoundValue<Iterable<Entity>> typedValue = boundValue;
            wrapper.setFakeValue((Iterable) typedValue.getParameterValues(Entity.class));
          }
        }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("valueSelector"), true, new Object[0]), true));
        // Option text is the entity's "name" property, and the style class is its color from the
        // "Field" persistent class.
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> renderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          @Override
          public String invoke(Entity f) {
            return (String) PrimitiveAssociationSemantics.get(f, "name", String.class, null);
          }
        };
        _FunctionTypes._return_P1_E0<? extends String, ? super Entity> styleRenderer = new _FunctionTypes._return_P1_E0<String, Entity>() {
          @Override
          public String invoke(Entity f) {
            return ((FieldImpl) DnqUtils.getPersistentClassInstance(f, "Field")).getMyColor(f);
          }
        };
        // Options follow the order in which the wrapper returns its possible values.
        for (Entity r : Sequence.fromIterable((Iterable<Entity>) wrapper.getPossibleValues())) {
          String v = renderer.invoke(r);
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{checked: ");
          // An option is checked only if the entity is among the bound items.
          builderContext.append(Boolean.toString(QueryOperations.contains(checkedItems, r)));
          builderContext.append(", text: \"");
          builderContext.append(JsStringUtil.stringLiteral(v));
          builderContext.append("\", id: \"");
          // The id is the entity converted to a string by the typeConvertManager bean. Each string
          // field goes through JsStringUtil.stringLiteral so that quotes in names cannot end the
          // JS string early.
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
  /**
   * Null-or-empty test used by the writable branch before taking the first character; an empty
   * string must be caught here because charAt(0) would throw.
   */
  public static boolean isEmpty_e8s6ls_a0a0a0a0a3a0a0f0a0a0a0b0b0c(String value) {
    return value == null || value.length() == 0;
  }
  /**
   * Same null-or-empty test, used by the read-only branch.
   */
  public static boolean isEmpty_e8s6ls_a0a0a0a0a3a0a0d0a0a0a0a1a1a2(String value) {
    return value == null || value.length() == 0;
  }
}
