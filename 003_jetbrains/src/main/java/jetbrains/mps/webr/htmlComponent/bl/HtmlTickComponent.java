/*
 * Builds client-side script commands that start or stop a page component located by its id, one
 * response per call. Each public method returns null for a null component name; otherwise it wraps
 * an anonymous CommandScriptor in a response via CommandResponseAction.create. The scriptor writes
 * its text only when generateScript is later called with a TBuilderContext. That text is an
 * execute command whose CDATA body calls start or stop on the element found by cr.findById with
 * the "id_" prefix.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

import org.joda.time.Period;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlTickComponent {
  /**
   * Emits a start call whose argument is the int written in decimal, so an interval of 500 yields
   * a script line ending in ".start(500);".
   */
  public static JsCommandResponse start(final String component, final int interval) {
    if (component == null) {
      return null;
    }
    // The script is produced lazily, so the component name and interval captured here are read
    // only when the response renders its commands.
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findById(\"id_\" + \"");
        // The name is passed through JsStringUtil.stringLiteral before it is placed inside the
        // surrounding double quotes of the generated JavaScript string.
        builderContext.append(JsStringUtil.stringLiteral(component));
        builderContext.append("\").start(");
        builderContext.append(String.valueOf(interval));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Same output as the int overload, except that the argument is derived from a Joda Period rather
   * than given directly.
   */
  public static JsCommandResponse start(final String component, final Period interval) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findById(\"id_\" + \"");
        builderContext.append(JsStringUtil.stringLiteral(component));
        builderContext.append("\").start(");
        // The Period is turned into a Duration and its millisecond count is narrowed to int before
        // being written into the start call.
        builderContext.append(String.valueOf((int) DateTimeOperations.toDuration(interval).getMillis()));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Emits a stop call with no arguments for the named component.
   */
  public static JsCommandResponse stop(final String component) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findById(\"id_\" + \"");
        builderContext.append(JsStringUtil.stringLiteral(component));
        builderContext.append("\").stop();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
