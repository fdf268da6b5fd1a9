/*
 * Builds client-side command responses for a combobox found by id: one focuses it, the other
 * highlights it with a message. Each returns null for a null component id. Otherwise it creates a
 * scriptor whose script is written into an execute command's CDATA when the response is rendered.
 * The element id is joined in JavaScript as "id_" plus the escaped component string, so component
 * "name" finds id_name.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlComboBoxComponent {
    /**
     * For component c, the script is Webr.component.ComboBoxComponent.safeFocus(cr.findById("id_"
     * + "c"));
     */
    public static JsCommandResponse focus(final String component) {
        if (component == null) {
            return null;
        }
        return CommandResponseAction.create(new CommandScriptor() {
            public void generateScript(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<command type=\"execute\"><![CDATA[");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                builderContext.append("Webr.component.ComboBoxComponent.safeFocus(cr.findById(\"id_\" + \"");
                // stringLiteral escapes the id before it is placed inside the double-quoted
                // JavaScript string.
                builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
                builderContext.append("\"));");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.append("]]></command>");
                builderContext.appendNewLine();
            }
        }, false);
    }

    /**
     * Marks the combobox as invalid with the message; null for a null component.
     */
    public static JsCommandResponse highlight(final String component, final String message) {
        if (component == null) {
            return null;
        }
        return CommandResponseAction.create(new CommandScriptor() {
            public void generateScript(TBuilderContext builderContext) {
                builderContext.appendIndent();
                builderContext.append("<command type=\"execute\"><![CDATA[");
                builderContext.appendNewLine();
                builderContext.appendIndent();
                // The script calls highlight on the found element with the escaped message; for
                // example, message Required gives .highlight("Required");
                builderContext.append("cr.findById(\"id_\" + \"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
                builderContext.append("\").highlight(\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
                builderContext.append("\");");
                builderContext.appendNewLine();
                builderContext.appendNewLine();
                builderContext.append("]]></command>");
                builderContext.appendNewLine();
            }
        }, false);
    }
}
