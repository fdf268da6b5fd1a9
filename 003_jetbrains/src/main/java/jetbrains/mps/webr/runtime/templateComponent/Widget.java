/*
 * Ties a short widget id to its owning TemplateComponent, which turns it into the full id used on
 * the page and in event names of the form "fullId:event". Command responses added to a widget go
 * to its template component; addCommandResponseSafe forwards to any IComponent but only logs a
 * warning when either argument is null.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.core.util.StringBuilderSpinAllocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.runtime.response.JsCommandResponse;

/**
 * getWidgetId, getEventName and addCommandResponse all read templateComponent, which the
 * no-argument constructor leaves null; subclasses built that way, such as WidgetFake, override the
 * methods they need.
 */
public class Widget implements IComponent {

  protected static Log log = LogFactory.getLog(Widget.class);

  private TemplateComponent templateComponent;

  // this is "short" id. TemplateComponent can construct full widgetId
  protected String widgetId;

  Widget(TemplateComponent templateComponent, String widgetId) {
    this.templateComponent = templateComponent;
    this.widgetId = widgetId;
  }

  // Empty Widget stub
  protected Widget() {

  }

  public TemplateComponent getTemplateComponent() {
    return templateComponent;
  }

  public String getWidgetId() {
    return this.templateComponent.getFullLabeledInputName(this.widgetId);
  }

  public String getEventName(Object eventName) {
    // The builder comes from a shared pool and goes back to it in finally, so it must not be kept;
    // toString copies the text out before the release. Event "click" gives the full id followed by
    // ":click".
    StringBuilder builder = StringBuilderSpinAllocator.alloc();
    try {
      this.templateComponent.getFullLabeledInputName(builder, this.widgetId);
      builder.append(':');
      builder.append(eventName);
      return builder.toString();
    } finally {
      StringBuilderSpinAllocator.dispose(builder);
    }
  }

  public static String getWidgetId(Widget widget) {
    if (widget == null) {
      return null;
    }
    return widget.getWidgetId();
  }

  public void addCommandResponse(JsCommandResponse commandResponse) {
    this.templateComponent.addCommandResponse(commandResponse);
  }

  /**
   * Both present: forwarded to the component. Component null with a response: warns about the null
   * component. Any case with a null response, including both null: warns about the null response
   * and drops it.
   */
  public static void addCommandResponseSafe(IComponent c, JsCommandResponse commandResponse) {
    if (c != null && commandResponse != null) {
      c.addCommandResponse(commandResponse);
    } else if (c == null && commandResponse != null) {
      if (log.isWarnEnabled()) {
        log.warn("Try to add commandResponse for null component.");
      }
    } else {
      if (log.isWarnEnabled()) {
        log.warn("Try to add null commandResponse.");
      }
    }
  }
}
