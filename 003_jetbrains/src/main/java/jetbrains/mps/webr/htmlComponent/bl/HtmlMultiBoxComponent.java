/*
 * Builds a client command response that highlights a MultiBox element with a message. The
 * anonymous scriptor writes an execute command into the builder context only when generateScript
 * is called.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlMultiBoxComponent {
  /**
   * A null component gives null. Otherwise the escaped id and message, followed by the
   * dismissOnChange and focus flags, are passed to the client MultiBox.
   */
  public static JsCommandResponse highlight(final String component, final String message, final boolean dismissOnChange, final boolean focus) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      @Override
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        // The script goes inside a CDATA section so quotes and angle brackets in it are not read
        // as XML markup.
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.component.MultiBox.safeHighLight(cr.findById(\"id_\" + \"");
        // The escaped id is placed inside a JavaScript string literal and joined to the prefix on
        // the client, so component "a" yields findById("id_" + "a").
        builderContext.append(JsStringUtil.stringLiteral(component));
        builderContext.append("\"), \"");
        builderContext.append(JsStringUtil.stringLiteral(message));
        // Java writes the booleans as true or false, which are valid JavaScript literals.
        builderContext.append("\", " + dismissOnChange + ", " + focus + ");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
