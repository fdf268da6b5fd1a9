/*
 * Builds a script command that changes the title of a tab component on the client, found by its
 * id. A null id returns null.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class Tab {
  public static JsCommandResponse setTitle(final String component, final String title) {
    if (component == null) {
      return null;
    }
    // The anonymous scriptor captures the id and the title, and reads them only when
    // generateScript runs.
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getTitle() {
        return title;
      }

      // The id and the title both pass through BaseHtmlStringUtil.stringLiteral and are placed in
      // double quotes inside a single setTitle call. That call is wrapped in an execute command's
      // CDATA section, and title is not checked for null.
      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getTitle());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").setTitle(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\");");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }
}
