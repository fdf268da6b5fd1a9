/*
 * Widget with no template component that takes an already full id and uses it as is, e.g. id "w1"
 * and event "click" give "w1:click".
 */
package jetbrains.mps.webr.runtime.templateComponent;

public class WidgetFake extends Widget {

  public WidgetFake(String fullWidgetId) {
    this.widgetId = fullWidgetId;
  }

  @Override
  public String getWidgetId() {
    return this.widgetId;
  }

  @Override
  public String getEventName(Object eventName) {
    StringBuilder builder = new StringBuilder(this.widgetId);
    builder.append(':');
    builder.append(eventName);
    return builder.toString();
  }
}
