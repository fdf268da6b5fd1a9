package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Sends a client-side command that sets a checkbox's value, looking the checkbox up by its id
 * string. A null id yields null.
 */
public class CheckboxInput extends  LabeledInput {
  public static JsCommandResponse setValue(final String component, final boolean value) {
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
        builderContext.append("\").setValue(");
        // The boolean is written bare, not quoted, through String.valueOf, so id c1 and true give
        // Webr.Component.get("c1").setValue(true);, a JavaScript boolean rather than a string.
        builderContext.append(String.valueOf(value));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
    return response;
  }
}
