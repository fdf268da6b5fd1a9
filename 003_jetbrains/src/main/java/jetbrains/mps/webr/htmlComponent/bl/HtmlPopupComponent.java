/*
 * Produces a command response that shows a popup panel on the client by calling show() on the
 * element whose id is "id_" plus the escaped component. A null component gives null instead of a
 * response. The script text is written only when the response is rendered.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlPopupComponent extends IHtmlPanel {
  public HtmlPopupComponent() {
    super();
  }

  /**
   * For component p1, the script inside the CDATA is cr.findById("id_" + "p1").show(); with
   * escaping through stringLiteral applied to p1.
   */
  public static JsCommandResponse show(final String component) {
    if (component == null)
      return null;

    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("cr.findById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").show();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
