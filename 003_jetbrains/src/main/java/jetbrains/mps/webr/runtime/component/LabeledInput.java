/*
 * Builds client-side responses for a labelled input addressed by its component id: one reports a
 * validation error through the shared JS response factory, and the other emits a script command
 * that resets the input. Both return null when the id is null, so the caller gets no response. The
 * input subclasses that extend this class inherit these static methods by name.
 */
package jetbrains.mps.webr.runtime.component;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;

import webr.framework.controller.ErrorMessageManager;
import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class LabeledInput extends jetbrains.mps.webr.runtime.component.Widget {
  /**
   * Wraps the single error in a one-element list, marked ERROR and tied to the component id, and
   * lets the factory render it. errorMessage is not checked for null here.
   */
  public static JsCommandResponse markInvalid(final String component, String errorMessage) {
    if (component == null) {
      return null;
    }
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    List<ErrorMessageManager.Message> messages = ListSequence.fromListAndArray(new ArrayList<ErrorMessageManager.Message>(), new ErrorMessageManager.Message[]{new ErrorMessageManager.Message(errorMessage, ErrorMessageManager.Severity.ERROR, component)});
    return factory.getShowErrorMessagesResponse(messages);
  }

  public static JsCommandResponse reset(final String component) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      // Emits one execute command whose CDATA body looks up the component by its quoted id and
      // calls reset() on it.
      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").reset();");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
