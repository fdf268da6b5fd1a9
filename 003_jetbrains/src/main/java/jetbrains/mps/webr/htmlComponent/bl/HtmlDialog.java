/*
 * Shows or hides a dialog panel on the client by producing an execute command that calls
 * Webr.component.panel.Dialog.setVisibleDialog on the element with id "id_" plus the component.
 * Both overloads return null for a null component, and the script is written only when the
 * response is rendered. The second overload also passes an anchor id, adding a leading "#" when it
 * is missing.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlDialog extends IHtmlPanel {
  public HtmlDialog() {
    super();
  }

  public static JsCommandResponse setVisible(final String component, final boolean visible) {
    if (component == null)
      return null;

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.component.panel.Dialog.setVisibleDialog(cr.findById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), ");
        // visible prints as true or false, so the call reads setVisibleDialog(element, true) or
        // setVisibleDialog(element, false).
        builderContext.append(String.valueOf(visible));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  public static JsCommandResponse setVisible(final String component, final boolean visible, String anchorId) {
    // The anchor is held in a mutable wrapper because the anonymous scriptor may only capture
    // final or effectively final variables, and the value is reassigned below.
    final Wrappers._T<String> anchorIdRef = new Wrappers._T<String>(anchorId);
    if (component == null)
      return null;

    if (anchorIdRef.value != null)
      anchorIdRef.value = anchorIdRef.value.startsWith("#") ? anchorIdRef.value : "#" + anchorIdRef.value;

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("Webr.component.panel.Dialog.setVisibleDialog(cr.findById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\"), ");
        builderContext.append(String.valueOf(visible));
        builderContext.append(", \"");
        // The anchor goes in as a third, escaped and double-quoted argument after the visibility
        // flag.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(anchorIdRef.value));
        builderContext.append("\");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
