/*
 * Turns single client-side actions into JsCommandResponse objects that carry JavaScript for the
 * browser. Most helpers pass CommandResponseAction.create an anonymous CommandScriptor whose
 * generateScript writes an execute command element with the script inside a CDATA section, framed
 * by indents and blank lines. The two-argument showErrorMessage instead hands a message list to
 * the JsResponseFactory. Every helper returns null and builds nothing when the component is null.
 * Text placed inside JavaScript string quotes goes through BaseHtmlStringUtil.stringLiteral first,
 * and durations are written with String.valueOf.
 */
package jetbrains.mps.webr.runtime.component;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.controller.ErrorMessageManager;
import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class BaseHtmlTemplate {
  /**
   * Public and empty so that HtmlTemplate can extend this class.
   */
  public BaseHtmlTemplate() {
  }

  /**
   * The script is written as given, not passed through stringLiteral, so the caller supplies
   * complete JavaScript; for script "a();" the command body is the indented line a(); followed by
   * a blank line.
   */
  public static JsCommandResponse eval(final TemplateComponent component, final String script) {
    if (component == null) {
      return null;
    }

    // Every execute helper in this class passes false as the second create argument, whereas the
    // setTitle and setText setters in BorderLayoutItem, Button and InfoPanel pass true.
    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        // The frame is an indent, the opening tag with CDATA, a newline, an indent, the script,
        // two newlines, then the closing tag and a newline; the other scriptors in this file
        // repeat it.
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append(script);
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * Emits the fixed script window.history.back(); and takes no other input.
   */
  public static JsCommandResponse historyBack(final TemplateComponent component) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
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
    return response;
  }

  /**
   * The location is run through stringLiteral and put between double quotes, so a plain location
   * such as /home gives Webr.Event.redirect("/home");.
   */
  public static JsCommandResponse redirect(final TemplateComponent component, final String location) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.Event.redirect(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(location));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * Emits the fixed call Webr.Event.reload();.
   */
  public static JsCommandResponse reloadWindow(final TemplateComponent component) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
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
    return response;
  }

  /**
   * This overload writes no script itself. It builds a one-element list holding an
   * ErrorMessageManager.Message with Severity.ERROR and a null third argument, and leaves the
   * response to the JsResponseFactory from ResponseFactory.
   */
  public static JsCommandResponse showErrorMessage(TemplateComponent component, String message) {
    if (component == null) {
      return null;
    }
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();

    // fromListAndArray fills a new ArrayList with the single message, so the factory always
    // receives exactly one entry.
    List<ErrorMessageManager.Message> messages = ListSequence.fromListAndArray(new ArrayList<ErrorMessageManager.Message>(), new ErrorMessageManager.Message(message, ErrorMessageManager.Severity.ERROR, null));

    return factory.getShowErrorMessagesResponse(messages);
  }

  /**
   * The info popup with the client's default duration.
   */
  public static JsCommandResponse showInfoMessageDefault(TemplateComponent component, String message) {
    return showInfoMessage(component, message);
  }

  /**
   * The error messages popup, as showErrorMessage(component, message).
   */
  public static JsCommandResponse showErrorMessageDefault(TemplateComponent component, String message) {
    return showErrorMessage(component, message);
  }

  /**
   * Calls PopupMessage.SYSTEM.show with the message alone; the generated text matches
   * showSystemMessage(component, message) character for character.
   */
  public static JsCommandResponse showInfoMessage(final TemplateComponent component, final String message) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * Adds the duration as a second argument to the SYSTEM popup; message Saved with duration 3000
   * gives Webr.event.PopupMessage.SYSTEM.show("Saved", 3000);, the same output as
   * showSystemMessage with a duration.
   */
  public static JsCommandResponse showInfoMessage(final TemplateComponent component, final String message, final int duration) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\", ");
        builderContext.append(String.valueOf(duration));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * Unlike the two-argument showErrorMessage, this overload writes its own script and calls
   * PopupMessage.ERROR.show with the duration, so the two overloads produce different kinds of
   * response for the same text.
   */
  public static JsCommandResponse showErrorMessage(final TemplateComponent component, final String message, final int duration) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.ERROR.show(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\", ");
        builderContext.append(String.valueOf(duration));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * Same frame as showInfoMessage with a duration; the duration is written unchecked, so zero or
   * negative values reach the client as is.
   */
  public static JsCommandResponse showSystemMessage(final TemplateComponent component, final String message, final int duration) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\", ");
        builderContext.append(String.valueOf(duration));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * SYSTEM popup with no duration argument.
   */
  public static JsCommandResponse showSystemMessage(final TemplateComponent component, final String message) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.SYSTEM.show(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * Targets PopupMessage.INLINE_SYSTEM instead of SYSTEM and passes only the message.
   */
  public static JsCommandResponse showInlineSystemMessage(final TemplateComponent component, final String message) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * INLINE_SYSTEM with the duration appended after the quoted message, for example show("Done",
   * 500);.
   */
  public static JsCommandResponse showInlineSystemMessage(final TemplateComponent component, final String message, final int duration) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.event.PopupMessage.INLINE_SYSTEM.show(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\", ");
        builderContext.append(String.valueOf(duration));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }

  /**
   * Emits Webr.ErrorMessage.closePopup(); with no arguments.
   */
  public static JsCommandResponse closeErrorsPopup(final TemplateComponent component) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.ErrorMessage.closePopup();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }
}
