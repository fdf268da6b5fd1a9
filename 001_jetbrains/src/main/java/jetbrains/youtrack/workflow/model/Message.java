/*
 * Lets workflow code show an info message or redirect the browser. It appends a JavaScript command
 * to the current request's composite response. When there is no such response, it only writes to
 * the log.
 */
package jetbrains.youtrack.workflow.model;

import java.util.Map;

import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.JsCompositeCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class Message {
  private static Log log = LogFactory.getLog(Message.class);
  /**
   * A template with an empty render body, needed only as the owner argument for the
   * BaseHtmlTemplate command builders.
   */
  private static TemplateComponent fakeTemplateComponent = new TemplateComponent(null, null, "fake") {
    protected void renderTemplate(Map<String, Object> templateParameters, TBuilderContext builderContext) {
    }
  };

  @SuppressWarnings({"UnusedDeclaration"})
  public static void show(final EventContext ctx, final String message) {
    JsCompositeCommandResponse compositeCommand = BaseApplication.getCompositeCommand();
    // With no composite command, as outside an HTTP request, the message goes to the info log
    // instead. ctx is not used by either method.
    if (compositeCommand == null) {
      log.info(message);
    } else {
      compositeCommand.addCommand(BaseHtmlTemplate.showInfoMessage(fakeTemplateComponent, message));
    }
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public static void redirect(final EventContext ctx, final String location) {
    JsCompositeCommandResponse compositeCommand = BaseApplication.getCompositeCommand();
    // A redirect has no meaning without a response, so it is only logged as an error.
    if (compositeCommand == null) {
      log.error("Try to redirect not inside http thread");
    } else {
      compositeCommand.addCommand(BaseHtmlTemplate.redirect(fakeTemplateComponent, location));
    }
  }

}
