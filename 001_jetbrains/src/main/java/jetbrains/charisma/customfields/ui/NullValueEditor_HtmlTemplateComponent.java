/*
 * Renders an anchor showing the "nullValueText" string of the entity passed as template parameter
 * "cf", and, when "editable" is true, a span that serves as the hook for a client-side inline
 * editor. The widget "nullValueInlineEditor" fires the events handled in initEventHandlers. On
 * "createeditor" the server sends JavaScript that installs a text input bound to "nullValueText".
 * On "submit" it flushes the current transient session and sends JavaScript that replaces the
 * editor presentation with a freshly rendered anchor. The template parameters map is the shared
 * state, and onEnter must fill in "editable" before any code unboxes it.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.database.exceptions.EntityFieldHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Template component for editing a custom field's null-value text; the "cf" template parameter is
 * cast to Entity everywhere it is read, so it must hold one.
 */
public class NullValueEditor_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Constructors that take no controller pass null for it; those that take no name use
   * "NullValueEditor" as the template name.
   */
  public NullValueEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public NullValueEditor_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public NullValueEditor_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public NullValueEditor_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public NullValueEditor_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NullValueEditor", templateParameters);
  }

  public NullValueEditor_HtmlTemplateComponent() {
    super(null, null, "NullValueEditor");
  }

  /**
   * All three handlers are attached to events of the same "nullValueInlineEditor" widget, and two
   * of them listen to "submit": one persists the data, the other refreshes the client-side
   * presentation.
   */
  protected void initEventHandlers() {
    this.addEventHandler(new TemplateEventHandler(this.getWidget("nullValueInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          // Flushing writes to storage the "nullValueText" change that the input's ValuePopulator
          // made on the "cf" entity in the current transient session.
          DnqUtils.getCurrentTransientSession().flush();
        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("nullValueInlineEditor").getEventName("createeditor"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            // Builds a JavaScript statement that looks up the widget by its id and calls setEditor
            // with the input markup; the inner markup is passed through JsStringUtil.stringLiteral
            // so it can sit inside the double-quoted JS string.
            NullValueEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "nullValueInlineEditor"))));
                builderContext.append("\", []).setEditor(\"");
                builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.append("<input");
                    builderContext.append(" name=\"");
                    // The field name comes from the labeled input name "textValue", HTML-escaped,
                    // so the submitted parameter can be matched back to the registered input
                    // value.
                    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
                    builderContext.append("\"");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textValue"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    // This id is the same one renderTemplate writes into the span's "eid"
                    // attribute, which lets the client-side editor find the input it installs.
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
                    builderContext.append("\"");
                    builderContext.append(" class=\"jt-input\"");
                    builderContext.append(" style=\"width: 85%\"");
                    builderContext.append(" type=\"text\" value=\"");
                    // registerInputValue pairs the entity's current "nullValueText" (null default
                    // when unset) with a populator that applies the posted value later, and its
                    // result is used as the rendered value attribute.
                    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(BoundValue.create(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "nullValueText", String.class, null), new ValuePopulator() {
                      public void populate(BoundValue boundValue, ITemplateComponentProvider builderContext) {
                        BoundValue<String> typedBoundValue = boundValue;
                        // On submit the posted parameter is read as a String and stored on the
                        // "cf" entity. The field binding records the entity id and the field name
                        // so the bound value is tied to that field.
                        PrimitiveAssociationSemantics.set(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "nullValueText", (Comparable)typedBoundValue.getParameterValue(String.class), String.class);
                        typedBoundValue.addFieldBinding(EntityFieldHandler.create(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")).getId(), "nullValueText"));
                      }
                    }), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"), true), false)));
                    builderContext.append("\"/>");
                    builderContext.appendNewLine();
                  }
                }, false, NullValueEditor_HtmlTemplateComponent.this)));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, NullValueEditor_HtmlTemplateComponent.this)));
            // The handler ends once its eval response is queued; the response is the only thing it
            // produces.
            return;
          }
        }
      }
    }));
    this.addEventHandler(new TemplateEventHandler(this.getWidget("nullValueInlineEditor").getEventName("submit"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        {
          {
            NullValueEditor_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
              public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                // The generated script is guarded by "if (editor)", so when no inline editor
                // exists for the widget on the client, nothing happens.
                builderContext.append("var editor = Webr.component.InlineEditor.getInlineEditor(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "nullValueInlineEditor"))));
                builderContext.append("\", []));");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("if (editor) {");
                builderContext.appendNewLine();
                builderContext.increaseIndent();
                builderContext.appendIndent();
                builderContext.append("editor.setPresentation(\"");
                // The presentation markup repeats the anchor from renderTemplate, so after a
                // submit the link looks the same as on the first render.
                builderContext.append(JsStringUtil.stringLiteral(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
                  public void invoke(TBuilderContext builderContext) {
                    builderContext.appendIndent();
                    builderContext.append("<a");
                    builderContext.append(" cn=\"");
                    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullValue"));
                    builderContext.append("\"");
                    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
                    builderContext.append(" id=\"");
                    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValue"))));
                    builderContext.append("\"");
                    builderContext.append(" class=\"");
                    // The unboxing cast needs "editable" to be non-null; onEnter supplies false
                    // when the parameter is absent.
                    if (!(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
                      builderContext.append("disabled");
                    }
                    builderContext.append("\"");
                    builderContext.append(" href=\"javascript:void(0)\">");
                    // The text is read from the entity when this handler runs, so the link shows
                    // whatever value the entity holds at that moment.
                    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "nullValueText", String.class, null)));
                    builderContext.append("</a>");
                    builderContext.appendNewLine();
                  }
                }, false, NullValueEditor_HtmlTemplateComponent.this)));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.decreaseIndent();
                builderContext.appendIndent();
                builderContext.append("}");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.appendNewLine();
              }
            }, false, NullValueEditor_HtmlTemplateComponent.this)));
            return;
          }
        }
      }
    }));
  }

  /**
   * Defaults "editable" to false so the Boolean casts in renderTemplate and the submit handler
   * never unbox null; a value the caller supplied is left unchanged.
   */
  protected void onEnter() {
    if (this.getTemplateParameters().get("editable") == null) {
      this.getTemplateParameters().put("editable", false);
    }
  }

  /**
   * The anchor is always rendered. For example, with "editable" false it gets class "disabled" and
   * no span follows; with true the class is empty and the editor span is appended.
   */
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<a");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullValue"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValue"))));
    builderContext.append("\"");
    builderContext.append(" class=\"");
    if (!(Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.append("disabled");
    }
    builderContext.append("\"");
    builderContext.append(" href=\"javascript:void(0)\">");
    // The anchor's text is the HTML-escaped "nullValueText" of the "cf" entity, with null as the
    // default when it is unset.
    builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("cf")), "nullValueText", String.class, null)));
    builderContext.append("</a>");
    builderContext.appendNewLine();
    // The span holds no content of its own. Its "pid" names the anchor it presents through, and
    // its "eid" names the "textValue" input id that the createeditor handler later fills in.
    if ((Boolean)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("editable")) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("nullValueInlineEditor"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValueInlineEditor"))));
      builderContext.append("\"");
      builderContext.append(" pid=\"");
      builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("nullValue"))));
      builderContext.append("\" eid=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textValue"))));
      builderContext.append("\"></span>");
      builderContext.appendNewLine();
    }
  }
}
