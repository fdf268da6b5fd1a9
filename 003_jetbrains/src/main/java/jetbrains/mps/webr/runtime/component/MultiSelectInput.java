/*
 * Sends a multi-select input a new set of values in one script command. Each value is converted to
 * a string on the server through the typeConvertManager bean, the strings are joined with @@@, and
 * the client splits them back into an array.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class MultiSelectInput extends jetbrains.mps.webr.runtime.component.LabeledInput {
  /**
   * values must not be null, since the for-each loop would throw NullPointerException. The join
   * happens before the scriptor is built, so later changes to values never reach the script.
   */
  public static JsCommandResponse setValues(final String component, Iterable<?> values) {
    if (component == null) {
      return null;
    }
    TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    StringBuilder builder = new StringBuilder();
    {
      boolean firstInSeq = true;
      // The separator goes before every element except the first, so values 1, 2, 3 give
      // 1@@@2@@@3, which the client splits into three strings. An empty sequence gives an empty
      // string, and a converted value that contains @@@ splits into several entries.
      for (Object obj : values) {
        if (firstInSeq) {
          firstInSeq = false;
        } else {
          builder.append("@@@");
        }
        builder.append(convertManager.toString(obj));
      }
    }
    final String joined = builder.toString();
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(joined);
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").setValue(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\".split(\"@@@\"));");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
