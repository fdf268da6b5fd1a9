/*
 * Builds responses for script-driven clients: each method wraps a CommandScriptor whose
 * generateScript writes one command element, with its body in a CDATA section, into the
 * TBuilderContext. Execute commands carry JavaScript for the client to run, such as a redirect,
 * history back or reload, while message commands carry an array of message objects. Not-found,
 * forbidden and internal-error responses all log the text at error level and render it as a single
 * error message. getDoNothingResponse drains ErrorMessageManager, so pending messages go out with
 * the next response that would otherwise do nothing.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.ErrorMessageManager;
import webr.framework.controller.ErrorMessageManager.Message;
import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.textBuilder.TBuilderContext;

public class JsResponseFactory extends ResponseFactory {

  protected static Log log = LogFactory.getLog(JsResponseFactory.class);

  /**
   * Protected, so instances can be created only from this package or from subclasses.
   */
  protected JsResponseFactory() {
  }

  /**
   * actionUrl is captured by the anonymous scriptor and passed through stringLiteral before being
   * put between double quotes in the redirect call.
   */
  public CommandResponseAction getRedirectResponse(final String actionUrl) {
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.redirect(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(actionUrl));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public CommandResponseAction getRedirectBackResponse() {
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("window.history.back();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);

  }

  /**
   * The script is inserted as given, unlike the URL and messages elsewhere, and a semicolon is
   * appended, so "alert(1)" becomes "alert(1);".
   */
  public CommandResponseAction getEvalResponse(final String script) {
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(script);
        builderContext.append(";");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public ResponseAction getNotFoundResponse(String message) {
    if (log.isErrorEnabled()) {
      log.error(message);
    }

    return getShowErrorResponse(message);
  }

  /**
   * Declared to return CommandResponseAction, while its two siblings return the same kind of
   * object typed as ResponseAction.
   */
  public CommandResponseAction getForbiddenResponse(String message) {
    if (log.isErrorEnabled()) {
      log.error(message);
    }
    return getShowErrorResponse(message);
  }

  public ResponseAction getInternalServerErrorResponse(String message) {
    if (log.isErrorEnabled()) {
      log.error(message);
    }

    return getShowErrorResponse(message);
  }

  public ResponseAction getRedirectSelfResponse() {
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.reload();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Renders a message command with clear="true" holding a one-element array whose severity is the
   * script value Webr.ErrorMessage.ERROR, not a quoted string.
   */
  private CommandResponseAction getShowErrorResponse(final String message) {
    CommandResponseAction responseAction = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"message\" clear=\"");
        builderContext.append(true);
        builderContext.append("\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("[{message: \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\", severity: Webr.ErrorMessage.ERROR}];");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return responseAction;
  }

  public CommandResponseAction getReconnectedResponse() {

    final int minSecondsToWait = 10;
    final int maxSecondsToWait = 120;
    // Math.random() is in [0, 1), so 10 + 110 * r truncated gives 10 to 119 seconds; r = 0.5 gives
    // 10 + 55 = 65. The delay is fixed when the response is built, not each time the script is
    // generated.
    final int secondsToWait = (int) (minSecondsToWait + (maxSecondsToWait - minSecondsToWait) * Math.random());

    CommandResponseAction responseAction = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\" clear=\"");
        builderContext.append(true);
        builderContext.append("\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The delay is written as a bare number literal argument to reloadDelayed.
        builderContext.append("Webr.event.ResponseServerEventListener.reloadDelayed(");
        builderContext.append(String.valueOf(secondsToWait));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return responseAction;
  }

  /**
   * The default is the do-nothing response, so it also flushes pending error messages.
   */
  public ResponseAction getDefaultResponse() {
    return getDoNothingResponse();
  }

  public ResponseAction getDoNothingResponse() {
    ResponseAction responseAction;
    // Pending messages take priority; they are rendered and then cleared, so a later call does not
    // render the same messages again.
    if (!ErrorMessageManager.isEmpty()) {
      responseAction = getShowErrorMessagesResponse(ErrorMessageManager.getMessages());
      ErrorMessageManager.clearMessages();
    } else {
      responseAction = CommandResponseAction.create(new CommandScriptor() {
        public void generateScript(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<command type=\"execute\"><![CDATA[");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.append("\"JetBrains rulez\";"); // non-empty placeholder script
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.append("]]></command>");
          builderContext.appendNewLine();
        }
      }, false);
    }
    return responseAction;
  }

  public CommandResponseAction getShowErrorMessagesResponse(Iterable<Message> messages) {
    // The messages are copied up front, so what is rendered does not depend on later changes to
    // the source, such as the clearMessages call in getDoNothingResponse.
    final List<Message> messagesCopy = ListSequence.fromList(new ArrayList<Message>());
    ListSequence.fromList(messagesCopy).addSequence(Sequence.fromIterable(messages));

    CommandResponseAction responseAction = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"message\" clear=\"");
        builderContext.append(true);
        builderContext.append("\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("[");
        // The first flag puts commas only between objects: two messages give "[{...},{...}];" and
        // none gives "[];".
        boolean first = true;
        for (final Message message : ListSequence.fromList(messagesCopy)) {
          if (!(first)) {
            builderContext.append(",");
          } else {
            first = false;
          }
          builderContext.append("{message: \"");
          // String.valueOf turns a null message into the text "null".
          builderContext.append(BaseHtmlStringUtil.stringLiteral(String.valueOf(message.getMessage())));
          builderContext.append("\", severity: \"");
          // Severity is sent as its style class string, whereas getShowErrorResponse uses a script
          // constant.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(message.getSeverity().getStyleClass()));
          builderContext.append("\", inputName: \"");
          // A missing input name is sent as an empty string.
          builderContext.append(BaseHtmlStringUtil.stringLiteral(message.getInputName() != null ? message.getInputName() : ""));
          builderContext.append("\", propertyName: \"");
          builderContext.append(BaseHtmlStringUtil.stringLiteral(message.getPropertyName()));
          builderContext.append("\"}");
        }
        builderContext.append("];");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return responseAction;
  }
}
