/*
 * Renders a list of in-memory events as an HTML table inside a refreshable div, reading them from
 * the "events" template parameter. Each event yields a summary row (target, time, type, author
 * link, category) followed by a full-width row holding the output of the event category's
 * renderer. The fields odd and isEmpty are per-render state reset by initTemplateProperties.
 * renderTemplate flips odd once per event so both rows of an event share a stripe. render clears
 * isEmpty, so a "No events" row is emitted only when the loop ran zero times.
 */
package jetbrains.charisma.smartui.eventBrowser;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRenderers.EventRenderer;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class EventsInMemoryList_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Stripe flag for the current event; flipped at each event's first row and reused by its detail
   * row and by the empty-list row.
   */
  private boolean odd;
  /**
   * Stays true until render(Event) runs for some event, so after the loop it means nothing was
   * listed.
   */
  private boolean isEmpty;

  public EventsInMemoryList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public EventsInMemoryList_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public EventsInMemoryList_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public EventsInMemoryList_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Standalone use: no controller or parent, with the template name fixed to "EventsInMemoryList".
   */
  public EventsInMemoryList_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "EventsInMemoryList", templateParameters);
  }

  public EventsInMemoryList_HtmlTemplateComponent() {
    super(null, null, "EventsInMemoryList");
  }

  /**
   * Starting odd at false makes the first event's rows striped, since the loop negates it before
   * testing.
   */
  protected void initTemplateProperties() {
    odd = false;
    isEmpty = true;
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The element id comes from the "id" parameter, keyed by this component's full labeled input
    // name for "events", and is registered as the refresh target before anything is written.
    final String id;
    {
      Object idParams[] = new Object[1];
      idParams[0] = builderContext.getCurrentTemplateComponent().getFullLabeledInputName("events");
      id = ParameterUtil.getParameterString("id", idParams);
    }
    setRefreshElementId(id);
    // When tryRenderHidden reports it has handled this component, no table is written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("events"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    // checkId gets the same "id" key and argument as the lookup above; the result is HTML-escaped
    // for the attribute.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("events")})));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<table class=\"table\">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    // Widths of 20, 30, 10, 20 and 20 percent add up to 100 and match the five header cells below.
    builderContext.append("<col width=\"20%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"30%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"10%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"20%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<col width=\"20%\"/>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<thead>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<tr>");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<th>Target</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>When</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Type</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Author</th>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<th>Category</th>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</thead>");
    builderContext.appendNewLine();
    // The "events" parameter is cast unchecked to Iterable of Event; a value of another type fails
    // here with a ClassCastException.
    for(jetbrains.charisma.event.Event event : (Iterable<jetbrains.charisma.event.Event>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("events")) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      // The assignment flips odd and tests the new value: from false, the first event gets true
      // and a striped row, the second gets false and none, and so on.
      if(odd = !odd) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(Utils.getEventTargetPresentation(event)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(HtmlStringUtil.html(Utils.timeToString(event.getTimestamp().longValue())));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      // The type cell shows the name of the event type's enum constant, read through
      // "__ENUM_CONST_NAME__" with a null default.
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(event.getType(), "__ENUM_CONST_NAME__", String.class, null)));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<a href=\"");
      // Links to the User template with a userLogin query parameter; an author without a login
      // falls back to "<no user>", and the typeConvertManager bean converts the value.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[]{new QueryParameter("userLogin", PrimitiveAssociationSemantics.get(event.getAuthor(), "login", String.class, "<no user>"), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))})));
      builderContext.append("\">");
      // The link text is the author's visible name, obtained through the UserImpl instance of the
      // persistent User class.
      builderContext.append(HtmlStringUtil.html(((UserImpl)DnqUtils.getPersistentClassInstance(event.getAuthor(), "User")).getVisibleName(event.getAuthor())));
      builderContext.append("</a>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<td>");
      builderContext.append(event.getCategory().getName());
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append("<tr");
      // No toggle here, so the detail row repeats the stripe of this event's summary row.
      if(odd) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"5\">");
      // The current component is cast back to this class to call render, which also clears
      // isEmpty; its output is appended without HTML escaping, so the renderer's text goes out as
      // markup.
      builderContext.append((((EventsInMemoryList_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent())).render(event));
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // isEmpty is still true here only if render was never called, that is, the events iterable was
    // empty.
    if(isEmpty) {
      builderContext.appendIndent();
      builderContext.append("<tr");
      if(odd) {
        builderContext.append(" class=\"odd\"");
      }
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      builderContext.appendIndent();
      builderContext.append("<td colspan=\"5\">");
      builderContext.append("No events");
      builderContext.append("</td>");
      builderContext.appendNewLine();
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</tr>");
      builderContext.appendNewLine();
    }
    // Closes the indent levels opened for the table and then the div, in reverse order.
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
   * Uses the renderer the event's category returns for this event, or the text "Unrenderable" when
   * there is none; clearing isEmpty here is what tells renderTemplate the list was not empty.
   */
  private String render(jetbrains.charisma.event.Event event) {
    String result;
    isEmpty = false;
    EventRenderer renderer = event.getCategory().getRenderer(event);
    if(renderer != null) {
      result = renderer.render(event);
    }
    else {
      result = "Unrenderable";
    }
    return result;
  }
}
