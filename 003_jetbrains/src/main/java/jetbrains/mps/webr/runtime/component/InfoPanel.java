/*
 * Sends client-side commands to an info panel identified by its id string: setTitle changes its
 * title and setVisible shows or hides it. Each returns null when the id is null.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class InfoPanel  {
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
        // The id and title are both quoted after stringLiteral; this response is created with true
        // as the second argument, unlike setVisible.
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

  public static JsCommandResponse setVisible(final String component, final boolean visible) {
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
        // Calls show with the visible flag written bare and a fixed true as the second argument,
        // so id p1 and false give Webr.Component.get("p1").show(false, true);.
        builderContext.append("\").show(");
        builderContext.append(String.valueOf(visible));
        builderContext.append(", true);");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }
}
