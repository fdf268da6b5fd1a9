/*
 * Drives a select input on the client. setValue sets both the displayed text and a hidden field
 * holding the value's id, while reload clears both and then reloads the component's store. Values
 * become ids through the typeConvertManager bean looked up from ServiceLocator. Both methods
 * return null when the component id is null.
 */
package jetbrains.mps.webr.runtime.component;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class SelectInput extends jetbrains.mps.webr.runtime.component.LabeledInput {
  /**
   * value is converted when this method runs, not when the script is generated, so the captured id
   * reflects value at call time. showAs is separate text and is not derived from value.
   */
  public static JsCommandResponse setValue(final String component, Object value, final String showAs) {
    if (component == null) {
      return null;
    }
    TypeConvertManager convertManager = (TypeConvertManager) ServiceLocator.getBean("typeConvertManager");
    final String valueId = convertManager.toString(value);
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      private String getShowAs() {
        return showAs;
      }

      private String getValueId() {
        return valueId;
      }

      public void generateScript(final TBuilderContext builderContext) {
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getShowAs());
        final String stringLiteral_3 = BaseHtmlStringUtil.stringLiteral(getValueId());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        // The component is bound to cb once, so both assignments below act on the same client
        // object.
        builderContext.append("var cb = Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\");");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The displayed text comes from showAs and the hidden field gets the converted id, so the
        // two can differ. For example, showAs "Open" can go with valueId "3".
        builderContext.append("cb.setValue(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\");");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cb.hiddenField.value = \"");
        builderContext.append(stringLiteral_3);
        builderContext.append("\";");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }

  /**
   * Emits four statements: clear the displayed value with setValue(null), empty the hidden field,
   * fetch the component's store and call reload on it.
   */
  public static JsCommandResponse reload(final String component) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      private String getComponentId() {
        return component;
      }

      public void generateScript(final TBuilderContext builderContext) {
        // The same id is converted three times, once for each place where the emitted script
        // fetches the component.
        final String stringLiteral_1 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_2 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        final String stringLiteral_3 = BaseHtmlStringUtil.stringLiteral(getComponentId());
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_1);
        builderContext.append("\").setValue(null);");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.Component.get(\"");
        builderContext.append(stringLiteral_2);
        builderContext.append("\").hiddenField.value = \"\";");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        // store is a property of the client component. reload is called on it only after both the
        // value and the hidden field have been cleared.
        builderContext.append("var store = Webr.Component.get(\"");
        builderContext.append(stringLiteral_3);
        builderContext.append("\").store;");

        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("store.reload();");

        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, true);
  }
}
