/*
 * Provides a dialog component that asks the user to enable the canvas tool and reports back when
 * the user closes it. renderTemplate() inlines the dialog markup from
 * EnableCanvasToolDialogTemplate. show() stores the close handler and sends a script that opens
 * the client dialog. The dialog's close function posts the methodCall_close event, and the
 * registered handler routes it to close(), which runs the stored handler. show() must be called
 * before the client closes the dialog; otherwise close() finds no handler and does nothing.
 */
package jetbrains.youtrack.imageTool.stateful;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.youtrack.imageTool.tool.EnableCanvasToolDialogTemplate;

import webr.framework.textBuilder.TBuilderContext;

public class EnableCanvasToolDialog_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stored by show() and never cleared, so every close event runs the most recent handler again.
   */
  private _FunctionTypes._void_P0_E0 onClose;

  public EnableCanvasToolDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameters) {
    super(null, parentTemplateComponent, templateId, parameters);
  }

  public EnableCanvasToolDialog_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateId) {
    super(null, parentTemplateComponent, templateId);
  }

  public EnableCanvasToolDialog_HtmlTemplateComponent(TemplateActionController actionController, String templateId, Map<String, Object> parameters) {
    super(actionController, null, templateId, parameters);
  }

  public EnableCanvasToolDialog_HtmlTemplateComponent(TemplateActionController actionController, TemplateComponent parentTemplateComponent, String templateId, Map<String, Object> parameters) {
    super(actionController, parentTemplateComponent, templateId, parameters);
  }

  public EnableCanvasToolDialog_HtmlTemplateComponent(Map<String, Object> parameters) {
    super(null, null, "EnableCanvasToolDialog", parameters);
  }

  public EnableCanvasToolDialog_HtmlTemplateComponent() {
    super(null, null, "EnableCanvasToolDialog");
  }

  protected void initEventHandlers() {
    // The event name must match the one emitted in show(), so that the client's close callback
    // reaches close().
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_close")) {
      public void handle() {
        EnableCanvasToolDialog_HtmlTemplateComponent.this.close();
      }
    });
  }

  protected void renderTemplate(Map<String, Object> __data__, TBuilderContext __builder__) {
    __builder__.appendIndent();
    // Dependencies of the dialog template are excluded from the rendered string.
    __builder__.append(EnableCanvasToolDialogTemplate.build(EnableCanvasToolDialogTemplate.EnableCanvasToolDialogBuilder.create()).exludeDependencies(EnableCanvasToolDialogTemplate.class).renderToString());
    __builder__.appendNewLine();
  }

  /**
   * Each call replaces the earlier handler, so only the last caller is notified when the dialog
   * closes.
   */
  public final void show(_FunctionTypes._void_P0_E0 onClose) {
    this.onClose = onClose;
    // Passing this component to ContentBuilder makes getEventPath() below resolve to this
    // instance's event.
    addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext __builder__) {
        __builder__.appendIndent();
        {
          __builder__.appendIndent();
          __builder__.append("enableCanvasToolDialog.show(function () {");
          __builder__.appendNewLine();
          __builder__.increaseIndent();
          {
            __builder__.appendIndent();
            __builder__.append("Webr.Event.callMethod(\"");
            __builder__.append(JsStringUtil.stringLiteral(__builder__.getCurrentTemplateComponent().getEventPath("methodCall_close")));
            __builder__.append("\", {});");
            __builder__.appendNewLine();
          }
          __builder__.decreaseIndent();
          __builder__.appendIndent();
          __builder__.append("});");
          __builder__.appendNewLine();
        }
        __builder__.appendNewLine();
      }
    }, false, this)));
  }

  /**
   * Public, so server code can also trigger the handler directly. A null handler is ignored.
   */
  public void close() {
    if (onClose != null) {
      onClose.invoke();
    }
  }
}
