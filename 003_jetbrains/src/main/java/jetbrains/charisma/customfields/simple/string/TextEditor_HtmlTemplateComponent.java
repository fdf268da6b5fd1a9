/*
 * Renders one string custom field of an issue as a div holding the field's presentation text. When
 * the project custom field is writable, it also renders an inline-editor span.
 * initTemplateVariables stores a StringFieldWrapper under "wrapper", built from the "cf" and
 * "issue" template parameters. renderTemplate and both event handlers read that wrapper, and the
 * input's ValuePopulator writes submitted text back into it. Two handlers on the
 * "textContentInlineEditor" widget answer client events with JavaScript to eval: "createeditor"
 * sends a bound text input, and "submit" sends the presentation div again. Element ids come from
 * getFullLabeledInputName, and the span's pid and eid attributes link the div, span and input.
 */
package jetbrains.charisma.customfields.simple.string;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.BoundValue;
import jetbrains.mps.webr.runtime.templateComponent.ITemplateComponentProvider;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.ValuePopulator;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.PopulateParameters;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component that expects the template parameters "cf" (the project custom field entity)
 * and "issue" (the issue entity); every render path and handler casts them to Entity.
 */
public class TextEditor_HtmlTemplateComponent extends TemplateComponent {
  public TextEditor_HtmlTemplateComponent(final TemplateComponent MpsParentTemplateComponent, final String MpsId, final Map<String, Object> MpsTemplateParameters) {
    super(null, MpsParentTemplateComponent, MpsId, MpsTemplateParameters);
  }

  public TextEditor_HtmlTemplateComponent(final TemplateComponent MpsParentTemplateComponent, final String MpsId) {
    super(null, MpsParentTemplateComponent, MpsId);
  }

  public TextEditor_HtmlTemplateComponent(final TemplateActionController MpsActionController, final String MpsId, final Map<String, Object> MpsTemplateParameters) {
    super(MpsActionController, null, MpsId, MpsTemplateParameters);
  }

  public TextEditor_HtmlTemplateComponent(final TemplateActionController MpsActionController, final TemplateComponent MpsParentTemplateComponent, final String MpsId, final Map<String, Object> MpsTemplateParameters) {
    super(MpsActionController, MpsParentTemplateComponent, MpsId, MpsTemplateParameters);
  }

  /**
   * Without a parent or action controller, the component id defaults to "TextEditor"; the
   * no-argument constructor below does the same.
   */
  public TextEditor_HtmlTemplateComponent(final Map<String, Object> MpsTemplateParameters) {
    super(null, null, "TextEditor", MpsTemplateParameters);
  }

  public TextEditor_HtmlTemplateComponent() {
    super(null, null, "TextEditor");
  }

  /**
   * Handlers are keyed by event names taken from the "textContentInlineEditor" widget, so they
   * only fire for the span that renderTemplate emits when the field is writable.
   */
  protected void initEventHandlers() {
    // On "createeditor", replies with a script that hands the client widget the HTML of a text
    // input to use as its editor.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("textContentInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The script is built as text by ContentBuilder and sent back as an eval response rather
        // than as rendered markup.
        TextEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _ti__param) {
            _ti__param.appendIndent();
            _ti__param.appendIndent();
            (_ti__param).append("cr.findGlobal(\"");
            (_ti__param).append(BaseHtmlStringUtil.stringLiteral(_ti__param.getCurrentTemplateComponent().getWidget("textContentInlineEditor").getWidgetId()));
            (_ti__param).append("\", []).setEditor(\"");
            (_ti__param).append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext _ti__param) {
                (_ti__param).append("<input");
                (_ti__param).append(" name=\"");
                (_ti__param).append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterString(_ti__param.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
                (_ti__param).append("\"");
                (_ti__param).append(" cn=\"");
                (_ti__param).append(_ti__param.getCurrentTemplateComponent().getRefPath("textValue"));
                (_ti__param).append("\"");
                // Adds the same template-parameter attributes that the page-rendered elements
                // carry, so the client can resolve this input against the component.
                HtmlComponentUtil.addTemplateParamAttributes(_ti__param);
                (_ti__param).append(" id=\"");
                (_ti__param).append(webr.framework.function.HtmlStringUtil.html(_ti__param.checkId("id", _ti__param.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
                (_ti__param).append("\"");
                (_ti__param).append(" class=\"jt-input cf-input\"");
                (_ti__param).append(" type=\"text\" value=\"");
                (_ti__param).append(webr.framework.function.HtmlStringUtil.html(_ti__param.getCurrentTemplateComponent().registerInputValue(BoundValue.create(((StringFieldWrapper)TextEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).getValue(), new ValuePopulator() {
                  public void populate(BoundValue pBoundValue, ITemplateComponentProvider pProvider) {
                    // On population, the submitted request parameter is read as a String and
                    // stored through wrapper.setValue; the wrapper is looked up again from the
                    // template variables, not captured.
                    BoundValue<String> _ti_pBoundValue = (BoundValue<String>)pBoundValue;
                    ((StringFieldWrapper)TextEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).setValue(_ti_pBoundValue.getParameterValue(String.class));
                  }
                }), ParameterUtil.getParameterString(_ti__param.getCurrentTemplateComponent().getFullLabeledInputName("textValue")), false)));
                (_ti__param).append("\"/>");
              }
            }, false, TextEditor_HtmlTemplateComponent.this)));
            (_ti__param).append("\");");
            _ti__param.appendNewLine();
            _ti__param.appendNewLine();
          }
        }, false, TextEditor_HtmlTemplateComponent.this)));
      }
    }));
    // On "submit", replies with a script that gives the widget a new presentation built from the
    // wrapper's current presentation.
    this.addEventHandler(new TemplateEventHandler(this.getWidget("textContentInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        TextEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext _ti__param) {
            _ti__param.appendIndent();
            _ti__param.appendIndent();
            (_ti__param).append("cr.findGlobal(\"");
            (_ti__param).append(BaseHtmlStringUtil.stringLiteral(_ti__param.getCurrentTemplateComponent().getWidget("textContentInlineEditor").getWidgetId()));
            (_ti__param).append("\", []).setPresentation(\"");
            (_ti__param).append(BaseHtmlStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              // This markup matches the div from renderTemplate, without indentation or newlines,
              // so the widget shows the same structure it had before editing.
              public void invoke(TBuilderContext _ti__param) {
                (_ti__param).append("<div");
                (_ti__param).append(" cn=\"");
                (_ti__param).append(_ti__param.getCurrentTemplateComponent().getRefPath("textContent"));
                (_ti__param).append("\"");
                HtmlComponentUtil.addTemplateParamAttributes(_ti__param);
                (_ti__param).append(" id=\"");
                (_ti__param).append(webr.framework.function.HtmlStringUtil.html(_ti__param.checkId("id", _ti__param.getCurrentTemplateComponent().getFullLabeledInputName("textContent"))));
                (_ti__param).append("\"");
                (_ti__param).append(" title=\"");
                (_ti__param).append(webr.framework.function.HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)_ti__param.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype"), "name", String.class, null) + ": " + ((StringFieldWrapper)TextEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).getPresentation()));
                (_ti__param).append("\"");
                (_ti__param).append("><span");
                (_ti__param).append(" class=\"attribute-name\"");
                (_ti__param).append(">");
                (_ti__param).append(webr.framework.function.HtmlStringUtil.html(((StringFieldWrapper)TextEditor_HtmlTemplateComponent.this.getTemplateVariables().get("wrapper")).getPresentation()));
                (_ti__param).append("</span></div>");
              }
            }, false, TextEditor_HtmlTemplateComponent.this)));
            (_ti__param).append("\");");
            _ti__param.appendNewLine();
            _ti__param.appendNewLine();
          }
        }, false, TextEditor_HtmlTemplateComponent.this)));
      }
    }));
  }

  /**
   * Sets the executor field that TemplateComponent uses to run this component's work.
   */
  protected void createExecutor() {
    this.executor = new InheritTransactionExecutor();
  }

  /**
   * No preparation is needed before rendering; the wrapper is set up in initTemplateVariables
   * instead.
   */
  protected void doBeforeRender(final TBuilderContext builderContext) {
  }

  protected void initTemplateVariables(final Map<String, Object> MpsTemplateVariables, final TBuilderContext builderContext) {
    // The wrapper comes from the custom field type of "cf", asked for its field wrapper for this
    // issue and field; the cast assumes that type produces a StringFieldWrapper and throws
    // ClassCastException otherwise.
    this.getTemplateVariables().put("wrapper", (StringFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")).getFieldWrapper((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue"), (Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")));
  }

  protected void renderTemplate(final Map<String, Object> MpsTemplateVariables, final TBuilderContext builderContext) {
    // Computes the div's id once; the span's pid attribute below repeats this expression, so the
    // editor points at this div.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textContent")});
    // Registers the div as the element to replace when this component is refreshed.
    this.setRefreshElementId(id);
    // If tryRenderHidden reports it has rendered something, nothing else is emitted, and neither
    // the div nor the editor span appears.
    boolean hiddenRendered = this.tryRenderHidden(MpsTemplateVariables, builderContext, id);
    if (hiddenRendered) {
      return;
    }
    (builderContext).appendIndent();
    (builderContext).append("<div");
    (builderContext).append(" cn=\"");
    (builderContext).append(builderContext.getCurrentTemplateComponent().getRefPath("textContent"));
    (builderContext).append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    (builderContext).append(" id=\"");
    (builderContext).append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textContent"))));
    (builderContext).append("\"");
    (builderContext).append(" title=\"");
    (builderContext).append(webr.framework.function.HtmlStringUtil.html((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "prototype"), "name", String.class, null) + ": " + ((StringFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation()));
    (builderContext).append("\"");
    (builderContext).append(">");
    // Each increaseIndent here is paired with a decreaseIndent after the matching closing tag, so
    // indentation returns to its starting level after "</div>".
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    (builderContext).appendIndent();
    (builderContext).append("<span");
    (builderContext).append(" class=\"attribute-name\"");
    (builderContext).append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    (builderContext).appendIndent();
    (builderContext).append(webr.framework.function.HtmlStringUtil.html(((StringFieldWrapper)builderContext.getCurrentTemplateComponent().getTemplateVariables().get("wrapper")).getPresentation()));
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    (builderContext).appendIndent();
    (builderContext).append("</span>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    (builderContext).appendIndent();
    (builderContext).append("</div>");
    builderContext.appendNewLine();
    {
      // "cf" is resolved to its persistent class instance as a ProjectCustomFieldImpl so that its
      // access check can be called; the same entity is then passed back to isWriteAccessible.
      final ProjectCustomFieldImpl cf = (ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"), "ProjectCustomField");
      // Users without write access get only the presentation div and no inline-editor span, so the
      // client has no editor widget to raise "createeditor" or "submit" from.
      if (cf.isWriteAccessible((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf"))) {
        (builderContext).appendIndent();
        (builderContext).appendIndent();
        (builderContext).append("<span cn=\"");
        (builderContext).append(builderContext.getCurrentTemplateComponent().getRefPath("textContentInlineEditor"));
        (builderContext).append("\"");
        // Adds the same template-parameter attributes as on the div, needed for the span's widget
        // events to reach this component's handlers.
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        (builderContext).append(" id=\"");
        (builderContext).append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textContentInlineEditor"))));
        (builderContext).append("\" pid=\"");
        (builderContext).append(webr.framework.function.HtmlStringUtil.html(ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textContent")})));
        (builderContext).append("\" eid=\"");
        (builderContext).append(webr.framework.function.HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
        (builderContext).append("\"></span>");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
      }
    }
  }

  /**
   * Nothing is populated here; the only binding is the ValuePopulator registered when the editor
   * input is built.
   */
  protected void doPopulateBindings(final Map<String, Object> MpsTemplateVariables, final PopulateParameters populateParameters) {
  }

  /**
   * Factory used while building a page. Under a current component it reuses the child of that name
   * kept from the previous render, creating a new child only when none exists. With no current
   * component it creates a root with the default "TextEditor" id.
   */
  public static TemplateComponent getTemplateComponent(final TBuilderContext builderContext, final String templateName, final Map<String, Object> templateParameters) {
    TemplateComponent component;
    TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
    if (currentTemplateComponent != null) {
      component = builderContext.getOldChildTemplateComponent(templateName);
      if (component == null) {
        component = new TextEditor_HtmlTemplateComponent(currentTemplateComponent, templateName);
      }
    } else {
      component = new TextEditor_HtmlTemplateComponent();
    }
    // Parameters are set on both reused and new components, so a reused child renders with the
    // current "cf" and "issue" rather than stale ones.
    component.setTemplateParameters(templateParameters);
    return component;
  }
}
