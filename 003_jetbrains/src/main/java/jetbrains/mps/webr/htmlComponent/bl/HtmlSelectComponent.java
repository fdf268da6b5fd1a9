/*
 * Builds a client command response that calls highlight with a message on the page element whose
 * DOM id is "id_" followed by the component. The scriptor wraps this call in a CDATA execute
 * command when generateScript is called.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlSelectComponent {
  public static JsCommandResponse highlight(final String component, final String message) {
    // A null component gives no response, while the message is not checked here.
    if (component == null)
      return null;
    return (CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The element is looked up with document.getElementById on the client, so component "a"
        // targets the element with id "id_a".
        builderContext.append("document.getElementById(\"id_\" + \"");
        builderContext.append(JsStringUtil.stringLiteral(component));
        builderContext.append("\").highlight(\"");
        builderContext.append(JsStringUtil.stringLiteral(message));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false));
  }
}
