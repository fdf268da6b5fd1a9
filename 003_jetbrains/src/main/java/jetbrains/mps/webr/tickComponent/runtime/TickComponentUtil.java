/*
 * Queues client-side commands on a tick widget that start, stop or reset its ticker. Each method
 * adds a CommandResponseAction to the widget, whose scriptor writes an XML <command
 * type="execute"> element when run. That element holds a CDATA script calling regt with the widget
 * id as a string literal, followed by start(milliseconds), stop() or resetCounter(). The widget id
 * is read when the script is generated, not when the method is called.
 */
package jetbrains.mps.webr.tickComponent.runtime;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.webr.runtime.templateComponent.Widget;

import org.joda.time.Instant;
import org.joda.time.Period;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.textBuilder.TBuilderContext;

public class TickComponentUtil {
  
  public static final String DEFAULT_COUNT_PARAMETER_NAME = "tickCount";
  
  private TickComponentUtil() {}

  /**
   * For a one-minute period the generated script line ends with .start(60000);.
   */
  public static void start(final Widget tickerWidget, final Period period){
    final Period p = period;
    tickerWidget.addCommandResponse(CommandResponseAction.create(new CommandScriptor() {
      @Override
      public void generateScript(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("regt(\"");
        // The id goes through BaseHtmlStringUtil.stringLiteral because it is placed inside the
        // double-quoted argument of regt.
        builderContext.append(BaseHtmlStringUtil.stringLiteral(tickerWidget.getWidgetId()));
        builderContext.append("\")");
        builderContext.append(".start(");
        // The period becomes milliseconds by laying it out from instant 0, so fixed fields convert
        // directly (two seconds give start(2000)), while months or years take their lengths from
        // early 1970 in UTC.
        builderContext.append(String.valueOf(p.toDurationFrom(new Instant(0l)).getMillis()));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

        // The CDATA section lets the script hold characters such as < and & without XML escaping.
        builderContext.append("]]></command>");
        builderContext.appendNewLine();

      }
    }, false));
  }
  
  public static void stop(final Widget tickerWidget) {
    tickerWidget.addCommandResponse(CommandResponseAction.create(new CommandScriptor() {
      @Override
      public void generateScript(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("regt(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(tickerWidget.getWidgetId()));
        builderContext.append("\")");
        // Same command shape as start, with stop() in place of start(milliseconds).
        builderContext.append(".stop();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();

      }
    }, false));
  }
  
  public static void resetCounter(final Widget tickerWidget) {
    tickerWidget.addCommandResponse(CommandResponseAction.create(new CommandScriptor() {
      @Override
      public void generateScript(TBuilderContext builderContext) {

        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("regt(\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(tickerWidget.getWidgetId()));
        builderContext.append("\")");
        // Same command shape again, calling resetCounter() on the registered ticker.
        builderContext.append(".resetCounter();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();

        builderContext.append("]]></command>");
        builderContext.appendNewLine();

      }
    }, false));
  }

}
