/*
 * Renders and edits one string value held by a StringFieldWrapper, which onEnter looks up from the
 * "issue" and "cf" template parameters. When the wrapper is writable, the page gets a text input
 * holding the value plus save and cancel buttons that start hidden; otherwise the wrapper's
 * presentation text is shown read-only. Clicks on save or cancel write a value back into the
 * wrapper, then updateView sends JavaScript that copies the wrapper's value into the input and
 * hides both buttons. The "methodCall_saveValue" event records the current value as the target for
 * cancel. A callback registered on the wrapper marks the container with a wavy red underline.
 */
package jetbrains.charisma.customfields.simple.string;

import java.util.Map;

import jetbrains.charisma.smartui.dto.IssueRequestDataHolder;
import jetbrains.charisma.smartui.fullScreenIssueMobile.js.MobileUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TextEditorMobile_HtmlTemplateComponent extends TemplateComponent {
    /**
     * Value that a cancel click restores; only saveValue assigns it, so it stays null until a
     * "methodCall_saveValue" event has been handled.
     */
    private String revertValue;
    /**
     * Assigned in onEnter; renderTemplate, the click handlers and updateView all dereference it,
     * so onEnter must run before any of them.
     */
    private StringFieldWrapper wrapper;

    public TextEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super((TemplateActionController) null, parentTemplateComponent, templateName, templateParameters);
    }

    public TextEditorMobile_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
        super((TemplateActionController) null, parentTemplateComponent, templateName);
    }

    public TextEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, (TemplateComponent) null, templateName, templateParameters);
    }

    public TextEditorMobile_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
        super(templateActionController, parentTemplateComponent, templateName, templateParameters);
    }

    /**
     * This constructor and the no-argument one fix the template name to "TextEditorMobile" and
     * pass no controller or parent; the others pass through whichever of controller and parent
     * they receive and null for the rest.
     */
    public TextEditorMobile_HtmlTemplateComponent(Map<String, Object> templateParameters) {
        super((TemplateActionController) null, (TemplateComponent) null, "TextEditorMobile", templateParameters);
    }

    public TextEditorMobile_HtmlTemplateComponent() {
        super((TemplateActionController) null, (TemplateComponent) null, "TextEditorMobile");
    }

    /**
     * Registers three handlers: clicks on the "save" and "cancel" widgets, and a named event path
     * that snapshots the value for cancel.
     */
    protected void initEventHandlers() {
        this.addEventHandler(new TemplateEventHandler(this.getWidget("save").getEventName("click"), new _FunctionTypes._void_P0_E0() {

            public void invoke() {
                // Reads the labeled "text" input and stores it, or the wrapper's empty-element
                // text when the input is null or "" (for example, a cleared input stores
                // getEmptyElementText() rather than an empty string).
                TextEditorMobile_HtmlTemplateComponent.this.wrapper.setValue(TextEditorMobile_HtmlTemplateComponent.isNotEmpty_7mkfju_a0a0a0a0a1a0a0a0a((String) ControllerOperations.getLabeledInputValue(TextEditorMobile_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("text", new Object[0])).getWidgetId(), String.class)) ? (String) ControllerOperations.getLabeledInputValue(TextEditorMobile_HtmlTemplateComponent.this.getWidget(ParameterUtil.getParameterString("text", new Object[0])).getWidgetId(), String.class) : TextEditorMobile_HtmlTemplateComponent.this.wrapper.getEmptyElementText());
                // Sends the stored value back to the browser, so the input shows any substituted
                // empty-element text and both buttons are hidden.
                TextEditorMobile_HtmlTemplateComponent.this.updateView();
            }
        }, new _FunctionTypes._return_P0_E0<Boolean>() {

            // Condition function given to the handler alongside the action; it returns the
            // wrapper's current write access, and the cancel handler uses the same one.
            public Boolean invoke() {
                return TextEditorMobile_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
            }
        }));
        this.addEventHandler(new TemplateEventHandler(this.getWidget("cancel").getEventName("click"), new _FunctionTypes._void_P0_E0() {

            public void invoke() {
                // Restores the snapshot from the last saveValue call, which may be null if that
                // event has not yet been handled, then resyncs the view the same way as save.
                TextEditorMobile_HtmlTemplateComponent.this.wrapper.setValue(TextEditorMobile_HtmlTemplateComponent.this.revertValue);
                TextEditorMobile_HtmlTemplateComponent.this.updateView();
            }
        }, new _FunctionTypes._return_P0_E0<Boolean>() {

            public Boolean invoke() {
                return TextEditorMobile_HtmlTemplateComponent.this.wrapper.isWriteAccessible();
            }
        }));
        // Unlike the click handlers, this handler is keyed by an event path and has no condition
        // function.
        this.addEventHandler(new TemplateEventHandler(this.getEventPath("methodCall_saveValue")) {

            @Override
            public void handle() {
                TextEditorMobile_HtmlTemplateComponent.this.saveValue();
            }
        });
    }

    protected void onEnter() {
        // The custom field type for "cf" builds the wrapper for this issue and field; the cast
        // assumes that type yields a StringFieldWrapper, otherwise a ClassCastException is thrown
        // here.
        this.wrapper = (StringFieldWrapper) IssueRequestDataHolder.get().getCustomFieldType((Entity) this.getTemplateParameters().get("cf")).getFieldWrapper((Entity) this.getTemplateParameters().get("issue"), (Entity) this.getTemplateParameters().get("cf"));
        final TextEditorMobile_HtmlTemplateComponent component = this;
        // The callback ignores the message text and only queues a script on this component that
        // adds the "red-wavy-underline" class to the container element.
        this.wrapper.registerCallback(new _FunctionTypes._void_P1_E0<String>() {

            public void invoke(String message) {
                component.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

                    public void invoke(TBuilderContext builderContext) {
                        builderContext.appendIndent();
                        builderContext.appendIndent();
                        builderContext.append("$(cr.findGlobal(\"");
                        // stringLiteral escapes the widget id so it is safe inside the surrounding
                        // JavaScript double quotes.
                        builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "textEditorContainer"))));
                        builderContext.append("\", [])).addClass(\"red-wavy-underline\");");
                        builderContext.appendNewLine();
                        builderContext.appendNewLine();
                    }
                }, false, component)));
            }
        });
    }

    protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
        // The container id is derived from the component's full labeled input name for
        // "textEditorContainer", so each instance gets its own element id.
        String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditorContainer")});
        // Recorded as the refresh element so later re-renders target this span.
        this.setRefreshElementId(id);
        // When tryRenderHidden reports that it has handled rendering, no markup is produced here.
        if (this.tryRenderHidden(rootMap, builderContext, id)) {
            return;
        }
        builderContext.appendIndent();
        builderContext.append("<span");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textEditorContainer"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textEditorContainer")})));
        builderContext.append("\"");
        builderContext.append(" data-theme=\"");
        // The span's data-theme attribute takes its value from MobileUtil.getListTheme(),
        // HTML-escaped.
        builderContext.append(HtmlStringUtil.html(MobileUtil.getListTheme()));
        builderContext.append("\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Write access decides between an editable input with buttons and a plain read-only text
        // block.
        if (this.wrapper.isWriteAccessible()) {
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" name=\"");
            // The input's name comes from the full labeled name of "text", matching the widget
            // that the save handler reads back through getLabeledInputValue.
            builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPostDirect(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("text"), new Object[0])));
            builderContext.append("\"");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("text"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("text")})));
            builderContext.append("\"");
            builderContext.append(" class=\"jt-input m-input-txt\"");
            builderContext.append(" data-role=\"none\"");
            builderContext.append(" type=\"text\" value=\"");
            // The wrapper's current value is registered as the input's value under its posted
            // parameter name, and the result is HTML-escaped before it becomes the value
            // attribute.
            builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue(this.wrapper.getValue()), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("text"), true, new Object[0]), false)));
            builderContext.append("\"/>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("save"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("save")})));
            builderContext.append("\"");
            builderContext.append(" class=\"m-btn\"");
            // Both buttons start hidden; updateView hides them again after each save or cancel.
            builderContext.append(" style=\"display: none\"");
            builderContext.append(" type=\"button\"");
            builderContext.append(" value=\"");
            // Button labels come from the "localizer" bean using the General.Save and
            // General.Cancel keys.
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Save", new Object[0])));
            builderContext.append("\"");
            builderContext.append(" data-role=\"none\"");
            builderContext.append("></input>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<input");
            builderContext.append(" cn=\"");
            builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("cancel"));
            builderContext.append("\"");
            HtmlComponentUtil.addTemplateParamAttributes(builderContext);
            builderContext.append(" id=\"");
            builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("cancel")})));
            builderContext.append("\"");
            builderContext.append(" class=\"m-btn\"");
            builderContext.append(" style=\"display: none\"");
            builderContext.append(" type=\"button\"");
            builderContext.append(" value=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("General.Cancel", new Object[0])));
            builderContext.append("\"");
            builderContext.append(" data-role=\"none\"");
            builderContext.append("></input>");
            builderContext.appendNewLine();
        } else {
            builderContext.appendIndent();
            builderContext.append("<div");
            builderContext.append(" class=\"m-stat-property-value\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            // Read-only mode shows getPresentation() rather than getValue(), HTML-escaped.
            builderContext.append(HtmlStringUtil.html(this.wrapper.getPresentation()));
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</div>");
            builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</span>");
        builderContext.appendNewLine();
    }

    /**
     * Queues a JavaScript eval response on this component, not a re-render: it sets the "text"
     * input to the wrapper's value and hides "save" and "cancel". Passing this to ContentBuilder
     * makes widget lookups resolve against this component.
     */
    private void updateView() {
        this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {

            public void invoke(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "text"))));
                builderContext.append("\", [])).val(\"");
                // The value is escaped with stringLiteral, so quotes or backslashes in it cannot
                // end the JavaScript string early.
                builderContext.append(JsStringUtil.stringLiteral((TextEditorMobile_HtmlTemplateComponent.this.wrapper.getValue())));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "save"))));
                builderContext.append("\", [])).hide();");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("$(cr.findGlobal(\"");
                builderContext.append(JsStringUtil.stringLiteral(Widget.getWidgetId(TemplateComponent.getWidget(builderContext.getCurrentTemplateComponent(), "cancel"))));
                builderContext.append("\", [])).hide();");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
            }
        }, false, this)));
    }

    /**
     * Takes a snapshot of the wrapper's current value for a later cancel; called from the
     * "methodCall_saveValue" handler.
     */
    public void saveValue() {
        this.revertValue = wrapper.getValue();
    }

    /**
     * Returns false for null and for "", true for any other string, including one made only of
     * spaces.
     */
    public static boolean isNotEmpty_7mkfju_a0a0a0a0a1a0a0a0a(String value) {
        return value != null && value.length() > 0;
    }
}
