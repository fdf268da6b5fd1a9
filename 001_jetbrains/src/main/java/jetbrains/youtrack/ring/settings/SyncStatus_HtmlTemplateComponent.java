/*
 * Renders an inline block that shows the sync status text from the ringSyncService bean, next to a
 * hidden ticker span. On each ticker tick, the handler asks the service whether canChangeStartTime
 * holds. If it does not, only this component is refreshed, so the status is redrawn while the
 * ticker keeps firing. If it does, the ticker is stopped, and the parent component is refreshed
 * too unless this is the first tick. The firstTick field is shared between initTemplateProperties,
 * which sets it, and the tick handler, which reads and clears it.
 */
package jetbrains.youtrack.ring.settings;

import java.util.Map;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.bl.HtmlTickComponent;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.ring.sync.RingUserSyncService;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class SyncStatus_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Set true by initTemplateProperties and cleared at the end of every tick, so it is true only
   * while the first tick is being handled.
   */
  private boolean firstTick;

  /**
   * Constructors that take no template name use "SyncStatus", and those without a controller or
   * parent pass null for it to the base class.
   */
  public SyncStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public SyncStatus_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public SyncStatus_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public SyncStatus_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public SyncStatus_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "SyncStatus", templateParameters);
  }

  public SyncStatus_HtmlTemplateComponent() {
    super(null, null, "SyncStatus");
  }

  @Override
  protected void initEventHandlers() {
    // The handler is bound to the "tick" event of the widget named syncProgressTicker, which is
    // the span rendered below.
    addEventHandler(new TemplateEventHandler(this.getWidget("syncProgressTicker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {

      public void invoke() {
        // The service is looked up on every tick, so each tick sees the current state rather than
        // the state at render time.
        if (((RingUserSyncService) ServiceLocator.getBean("ringSyncService")).canChangeStartTime()) {
          // When the first tick already finds the condition true, the parent is not redrawn and
          // the ticker is just stopped.
          if (!(firstTick)) {
            Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
          }
          // Stopping the ticker ends the tick events, so this branch runs once per rendering of
          // the ticker.
          Widget.addCommandResponseSafe(getWidget(ParameterUtil.getParameterString("syncProgressTicker")), HtmlTickComponent.stop(getWidget(ParameterUtil.getParameterString("syncProgressTicker")).getWidgetId()));
        } else {
          // Refreshing only this component re-renders the status text and leaves the ticker
          // running for the next tick.
          Widget.addCommandResponseSafe(SyncStatus_HtmlTemplateComponent.this, HtmlTemplate.refresh(SyncStatus_HtmlTemplateComponent.this));
        }
        // Cleared after both branches, so later ticks may refresh the parent.
        firstTick = false;
      }
    }));
  }

  @Override
  protected void initTemplateProperties() {
    firstTick = true;
  }

  @Override
  protected void renderTemplate(Map<String, Object> __parameters__, TBuilderContext builderContext) {
    // The element id is the "id" parameter when given, and otherwise the full labeled input name
    // of "syncStatus"; setRefreshElementId records it for later refreshes.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncStatus"));
    this.setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the markup below is emitted.
    if (tryRenderHidden(__parameters__, builderContext, id)) return;

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncStatus"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncStatus"))));
    builderContext.append("\"");
    builderContext.append(" style=\"display: inline\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("syncProgressTicker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("syncProgressTicker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The literal 500 is turned into text by the typeConvertManager bean and HTML-escaped before
    // it is used as the ticker's interval attribute.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(500)));
    builderContext.append("\"");
    // The ticker span has no visible content; it exists only to produce tick events.
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The status text is fetched at render time, so each refresh from the tick handler shows the
    // current value.
    builderContext.append(((RingUserSyncService) ServiceLocator.getBean("ringSyncService")).getSyncStatus());
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
