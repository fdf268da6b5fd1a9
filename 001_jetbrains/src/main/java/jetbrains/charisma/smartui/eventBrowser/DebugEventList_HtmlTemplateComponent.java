/*
 * Renders a list of event entities, taken from the "events" template parameter, as an HTML table
 * inside a refreshable div. Each event row shows the event's debug string. When the "repair"
 * parameter is true, extra columns add a "remove" link to each row, wired to the removeEvent
 * handler registered in initEventHandlers. Removing an event deletes the entity, shows an info
 * message and refreshes the parent component so the list is re-rendered. The odd field carries row
 * striping state across the loop, and editMode is held through the fluent and static accessors.
 */
package jetbrains.charisma.smartui.eventBrowser;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.event.EventMethods;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.BaseHtmlTemplate;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

@SuppressWarnings("unchecked")
public class DebugEventList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Toggled once per row before it is tested, so starting from false rows 1, 3, 5 get class "odd".
   */
  private boolean odd;
  private boolean editMode;

  public DebugEventList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public DebugEventList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent,
      String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public DebugEventList_HtmlTemplateComponent(TemplateActionController templateActionController,
      String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public DebugEventList_HtmlTemplateComponent(TemplateActionController templateActionController,
      TemplateComponent parentTemplateComponent, String templateName,
      Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public DebugEventList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "DebugEventList", templateParameters);
  }

  public DebugEventList_HtmlTemplateComponent() {
    super(null, null, "DebugEventList");
  }

  protected void initEventHandlers() {
    // The handler reads the Entity from the request parameter "__param__event" and hands it to
    // removeEvent.
    addEventHandler(new TemplateEventHandler(getEventPath("methodCall_removeEvent")) {
      public void handle() {
        removeEvent((Entity) ControllerOperations.getEventParameter("__param__event", Entity.class));
      }
    });

  }

  protected void initTemplateProperties() {
    odd = false;
    this.editMode = false;
  }

  /**
   * Fluent setter that returns this so calls can be chained.
   */
  public DebugEventList_HtmlTemplateComponent append$EditMode(boolean v) {
    editMode = v;
    return this;
  }

  protected void onEnter() {
    // Defaults "repair" to false so the Boolean casts and unboxing in renderTemplate never meet a
    // null.
    if (getTemplateParameters().get("repair") == null) {
      getTemplateParameters().put("repair", false);
    }
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    String id = ParameterUtil.getParameterString("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("events")});
    // The div's id is registered as the refresh target, and when tryRenderHidden handles the
    // render nothing else is emitted.
    setRefreshElementId(id);
    if (tryRenderHidden(rootMap, builderContext, id))
      return;
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("events"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("events")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // In repair mode the two col elements split the width 80/20 between the event text and the
    // link column.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"))) {

      builderContext.appendIndent();
      builderContext.append("<col width=\"80%\"/>");
      builderContext.appendNewLine();

      builderContext.appendIndent();
      builderContext.append("<col width=\"20%\"/>");
      builderContext.appendNewLine();

    }
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<th>Events</th>");
    builderContext.appendNewLine();

    // An empty header cell keeps the header's column count equal to the rows' in repair mode.
    if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"))) {

      builderContext.appendIndent();
      builderContext.append("<th></th>");
      builderContext.appendNewLine();

    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();

    // The "events" parameter must be an Iterable of Entity; the double cast only silences generics
    // and does not check element types.
    for (Entity event : (Iterable<Entity>) (Iterable) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("events")) {

      builderContext.appendIndent();
      builderContext.append("<tr");
      if ((odd = !odd)) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("<td>");
      // The debug string is HTML-escaped because it is placed directly into cell text.
      builderContext.append(HtmlStringUtil.html(EventMethods.toDebugString(event)));
      builderContext.append("</td>");
      builderContext.appendNewLine();

      if (((Boolean) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("repair"))) {

        builderContext.appendIndent();
        builderContext.append("<td style=\"text-align: right\">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();

        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("remove"));
        builderContext.append("\"");
        builderContext.append(" p0=\"");
        // The event's string form from the typeConvertManager bean is written into the p0
        // attribute, HTML-escaped.
        builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(event)));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // The event is included among the id inputs alongside the "remove" name, so each row's
        // link id is tied to its event.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{((TemplateComponent) builderContext.getCurrentTemplateComponent()).getFullLabeledInputName("remove"), event})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">remove</a>");
        builderContext.appendNewLine();

        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();

      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();

    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</table>");
    builderContext.appendNewLine();

    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Takes the debug string before EntityOperations.remove, so the message can still describe the
   * event after deletion.
   */
  private void removeEvent(Entity event) {
    String eventStr = EventMethods.toDebugString(event);
    EntityOperations.remove(event);
    Widget.addCommandResponseSafe(this, BaseHtmlTemplate.showInfoMessage(this, "Event " + eventStr + " deleted"));
    // Refreshes the parent rather than this component, so the enclosing list is rebuilt without
    // the deleted row.
    Widget.addCommandResponseSafe(getParentTemplateComponent(), HtmlTemplate.refresh(getParentTemplateComponent()));
  }

  /**
   * Null-tolerant static getter: a null instance reads as false.
   */
  public static boolean get$EditMode(DebugEventList_HtmlTemplateComponent instance) {

    if (instance != null) {
      return instance.editMode;
    }
    return false;
  }

  /**
   * Null-tolerant static setter: it returns the stored value, or false when the instance is null
   * and nothing was stored.
   */
  public static boolean set$EditMode(DebugEventList_HtmlTemplateComponent instance,
      boolean changeTo) {

    if (instance != null) {
      instance.editMode = changeTo;
      return changeTo;
    }
    return false;
  }
}
