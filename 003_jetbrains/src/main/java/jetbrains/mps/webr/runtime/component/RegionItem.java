/*
 * Emits script commands that change a region item on the client, found by its component id: one
 * updates its title, the other shows or hides it. A null id yields null instead of a response. The
 * other arguments are not checked and are read only when generateScript runs.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class RegionItem {
  /**
   * Passes the title to the client's updateTitle. Both the id and the title go through
   * BaseHtmlStringUtil.stringLiteral before they are placed between the double quotes of the
   * emitted call.
   */
  public static JsCommandResponse setTitle(final String component, final String title) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getTitle() {
        return title;
      }

      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getTitle());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").updateTitle(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\");");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Sends one command whatever the current visibility, so calling it twice with the same flag
   * sends the same script twice.
   */
  public static JsCommandResponse setVisible(final String component, final boolean visible) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private boolean getVisible() {
        return visible;
      }

      public void generateScript(final TBuilderContext builderContext) {
        // The id is converted twice because it is needed in both emitted branches.
        final String booleanLiteral_1 = String.valueOf(getVisible());
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        // Both branches are always emitted and the flag is printed as a constant, so the client
        // makes the choice. For example, visible false renders if (false), which runs only the
        // hide() branch.
        builderContext.append("if (");
        builderContext.append(booleanLiteral_1);
        builderContext.append(") {");

        builderContext.appendNewLine();
        // The indent changes are paired around each branch, so the nested call sits one level
        // inside its braces.
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").show();");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("} else {");

        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\").hide();");

        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("}");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }
}
