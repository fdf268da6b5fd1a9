/*
 * Sends a client-side command that sets the title of a component identified by its id string. A
 * null id yields null. Both the id and the title go through stringLiteral, so id p1 and title Hi
 * give Webr.Component.get("p1").setTitle("Hi");.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class BorderLayoutItem {
  public static JsCommandResponse setTitle(final String component, final String title) {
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
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").setTitle(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(title));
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
