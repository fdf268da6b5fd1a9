/*
 * Produces one response that shows or hides a client-side panel. It returns null for a null
 * component id. Otherwise it defers script writing to a CommandScriptor that looks the panel up
 * with cr.findById and calls setVisible on it.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class IHtmlPanel {
  /**
   * Emits cr.findById("id_" + "<escaped id>").setVisible(true); or setVisible(false);.
   * String.valueOf(visible) gives the bare JavaScript boolean, and the enclosing execute command
   * and CDATA wrapper match those in HtmlTextComponent.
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
        builderContext.append("cr.findById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").setVisible(");

        builderContext.append(String.valueOf(visible));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
