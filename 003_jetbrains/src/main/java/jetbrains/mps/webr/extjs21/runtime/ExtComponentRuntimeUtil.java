/*
 * Wraps an Ext JS method chain for one widget in an execute command whose script is written only
 * when the response is rendered. The chain starts from the widget looked up by id: through
 * Webr.extjs.LazyWindows for windows, or through Ext.ComponentMgr otherwise. ExtMethodCallBuilder
 * then appends the calls, and a semicolon closes the statement inside a CDATA section.
 */
package jetbrains.mps.webr.extjs21.runtime;

import jetbrains.mps.webr.runtime.templateComponent.Widget;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class ExtComponentRuntimeUtil {

  /**
   * For widget id w1 and a builder for setTitle('x'), the non-window script is
   * Ext.ComponentMgr.get('w1').setTitle('x'); and the window case differs only in the lookup
   * object.
   */
  public static JsCommandResponse createMethodCall(final Widget widget, boolean isWindow, final ExtMethodCallBuilder builder) {
    if (isWindow) {
      return CommandResponseAction.create(new CommandScriptor() {
        public void generateScript(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<command type=\"execute\"><![CDATA[");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Webr.extjs.LazyWindows.get(");
          // The widget id is placed between single quotes as is, without escaping.
          builderContext.append("'" + widget.getWidgetId() + "'");
          builderContext.append(")");
          builder.build(builderContext);
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.append("]]></command>");
          builderContext.appendNewLine();
        }
      }, false);
    } else {
      return CommandResponseAction.create(new CommandScriptor() {
        public void generateScript(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<command type=\"execute\"><![CDATA[");
          builderContext.appendNewLine();
          builderContext.appendIndent();
          builderContext.appendIndent();
          builderContext.append("Ext.ComponentMgr.get(");
          builderContext.append("'" + widget.getWidgetId() + "'");
          builderContext.append(")");
          builder.build(builderContext);
          builderContext.append(";");
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.appendNewLine();
          builderContext.append("]]></command>");
          builderContext.appendNewLine();
        }
      }, false);
    }
  }
}
