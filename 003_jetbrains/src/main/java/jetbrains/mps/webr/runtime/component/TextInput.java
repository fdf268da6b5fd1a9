/*
 * Sets the text of a text input on the client with one script command, which subclasses inherit by
 * name.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class TextInput extends jetbrains.mps.webr.runtime.component.LabeledInput {
  /**
   * A null id returns null. Otherwise the id and the text pass through
   * BaseHtmlStringUtil.stringLiteral when the script is generated, and the text becomes the quoted
   * argument of the client component's setValue. There is no TypeConvertManager step here, unlike
   * in SelectInput.
   */
  public static JsCommandResponse setText(final String component, final String text) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getText() {
        return text;
      }

      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getText());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").setValue(\"");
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
