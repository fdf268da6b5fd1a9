/*
 * Sets the browser window title by emitting a script command that assigns document.title.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class RootHtmlTemplate extends jetbrains.mps.webr.runtime.component.HtmlTemplate {
  /**
   * component only decides whether a response is built: null returns null, and otherwise it is not
   * used. Only the title reaches the script.
   */
  public static JsCommandResponse setWindowTitle(TemplateComponent component, final String title) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getTitle() {
        return title;
      }

      public void generateScript(final TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("document.title = \"");
        // The title goes through HtmlStringUtil.html into a saved buffer, and restoreBuffer
        // handles that segment with ESCAPE_STRING_LITERAL. The other commands use
        // BaseHtmlStringUtil.stringLiteral for their quoted values instead.
        builderContext.saveBuffer();
        builderContext.append(HtmlStringUtil.html(getTitle()));
        builderContext.restoreBuffer(HtmlStringUtil.EscapeKind.ESCAPE_STRING_LITERAL);
        builderContext.append("\";");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
