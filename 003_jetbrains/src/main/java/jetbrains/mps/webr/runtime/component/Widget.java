/*
 * Builds responses that change a client component's disabled or visible state through
 * Webr.Component.get(id) and a single setter call. Both methods return null for a null component
 * id. Both wrap the statement in the same execute command with CDATA framing that the tree
 * responses use.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class Widget {
  /**
   * Emits Webr.Component.get("id").setDisabled(flag). String.valueOf writes true or false
   * unquoted, so the client receives a JavaScript boolean rather than a string; disabled=true
   * gives setDisabled(true);.
   */
  public static JsCommandResponse setDisabled(final String component, final boolean disabled) {
    if (component == null) {
      return null;
    }

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").setDisabled(");
        builderContext.append(String.valueOf(disabled));
        builderContext.append(");");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Has the same shape as setDisabled but calls setVisible; visible=false yields
   * setVisible(false);.
   */
  public static JsCommandResponse setVisible(final String component, final boolean visible) {
    if (component == null) {
      return null;
    }

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").setVisible(");
        builderContext.append(String.valueOf(visible));
        builderContext.append(");");
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }
}
