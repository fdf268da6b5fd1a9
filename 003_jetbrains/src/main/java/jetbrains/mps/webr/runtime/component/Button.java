/*
 * Sends a client-side command that replaces a button's text, looking the button up by its id
 * string. A null id yields null.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class Button extends Widget {
  public static JsCommandResponse setText(final String component, final String text) {
    if (component == null) {
      return null;
    }

    JsCommandResponse response = CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        // Both values are quoted after stringLiteral, so id b1 and text OK give
        // Webr.Component.get("b1").setText("OK");; the response is created with true as the second
        // argument.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").setText(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(text));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
    return response;
  }
}
