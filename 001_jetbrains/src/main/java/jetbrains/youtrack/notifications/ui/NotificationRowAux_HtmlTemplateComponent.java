/*
 * Renders one HTML table row for an auxiliary notification template and handles that row's reset
 * action. Rendering reads three entries from the component's parameter map: "p", a project entity
 * that may be null; "customized", a set of file names; and "template", an
 * AuxiliaryTemplateDescriptor. A click on the reset link first makes a server round trip that only
 * returns a confirm script. After the user confirms, the browser calls the resetToDefault event
 * path, which clears the project's copy and refreshes the parent component. The description cell
 * comes from the FreeMarker template's "description" custom attribute.
 */
package jetbrains.youtrack.notifications.ui;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import freemarker.template.Configuration;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.FreemarkerConfiguration;
import jetbrains.youtrack.notifications.controller.NotificationFreemarkerConfigurationProvider;
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor;
import jetbrains.youtrack.notifications.persistence.ProjectNotificationTemplateImpl;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class NotificationRowAux_HtmlTemplateComponent extends TemplateComponent {

  /**
   * Each constructor forwards to TemplateComponent, passing null for whichever of controller and
   * parent it does not take.
   */
  public NotificationRowAux_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public NotificationRowAux_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public NotificationRowAux_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public NotificationRowAux_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Constructors that take no name use "NotificationRowAux"; the no-argument one also leaves the
   * parameter map to the superclass.
   */
  public NotificationRowAux_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "NotificationRowAux", templateParameters);
  }
  public NotificationRowAux_HtmlTemplateComponent() {
    super(null, null, "NotificationRowAux");
  }



  /**
   * The two handlers work as a pair: the click handler never resets anything and only answers with
   * JavaScript, so the destructive step waits for a second request to the method-call path.
   */
  protected void initEventHandlers() {

    this.addEventHandler(new TemplateEventHandler(getWidget("reset").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The prompt is localized on the server and passed through JsStringUtil.stringLiteral
        // below, so quotes or backslashes in a translation stay inside the generated JavaScript
        // string literal.
        final String message = ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationUI.The_template_will_be_reset_to_default_and_all_your_changes_will_be_lost_Do_you_want_to_continue", new Object[]{});
        NotificationRowAux_HtmlTemplateComponent.this.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.appendIndent();
            builderContext.append("if (window.confirm(\"");
            builderContext.append(JsStringUtil.stringLiteral(message));
            builderContext.append("\")) {");
            builderContext.appendNewLine();
            builderContext.increaseIndent();
            builderContext.appendIndent();
            builderContext.append("Webr.Event.callMethod(\"");
            // This path must match the one the second handler is registered on; if the two names
            // drift apart, the confirmed call no longer reaches resetToDefault.
            builderContext.append(JsStringUtil.stringLiteral(builderContext.getCurrentTemplateComponent().getEventPath("methodCall_resetToDefault")));
            builderContext.append("\", {});");
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("}");
            builderContext.appendNewLine();
            builderContext.appendNewLine();
            builderContext.appendNewLine();
          }

        }, false, NotificationRowAux_HtmlTemplateComponent.this)));
      }
    }));

    // Runs resetToDefault with no confirmation of its own, so the window.confirm in the generated
    // script is the only prompt the user sees.
    this.addEventHandler(new TemplateEventHandler(getEventPath("methodCall_resetToDefault")) {
      public void handle() {
        NotificationRowAux_HtmlTemplateComponent.this.resetToDefault();
      }
    });
  }

  /**
   * Writes a name cell, a description cell and, only when a project is set, an action cell, so
   * rows for the global scope have two cells.
   */
  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    builderContext.appendIndent();
    builderContext.append("<tr");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();
    // Chooses between plain text and a link. With p null the name always links to the editor; with
    // p set it links only when the file name is in "customized". Example: with customized =
    // {"a.ftl"}, template "b.ftl" and p set, the cell shows plain text b.ftl. Because &&
    // short-circuits, the set is not read when p is null.
    if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), null)) && !(SetSequence.fromSet(((Set<String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customized"))).contains(((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getFileName()))) {
      builderContext.append(HtmlStringUtil.html(((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getFileName()));
    } else {
      builderContext.appendIndent();
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The project and descriptor become query parameters through the typeConvertManager bean,
      // and the finished URL is HTML-escaped because it sits inside a quoted attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("AuxiliaryNotificationTemplate", "", new QueryParameter[]{new QueryParameter("p", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("desc", ((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
      builderContext.append("\">");
      builderContext.append(HtmlStringUtil.html(((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getFileName()));
      builderContext.append("</a>");
      builderContext.appendNewLine();
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(">");
    // The current component is cast to this class to reach the private getDescription, and the
    // result is HTML-escaped like the other text cells.
    builderContext.append(HtmlStringUtil.html(((NotificationRowAux_HtmlTemplateComponent)builderContext.getCurrentTemplateComponent()).getDescription()));
    builderContext.append("</td>");
    builderContext.appendNewLine();
    if (!(EntityOperations.equals(((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), null))) {
      // Customized files get a reset link and all others get an override link, so each project row
      // offers exactly one action.
      if (SetSequence.fromSet(((Set<String>)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("customized"))).contains(((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")).getFileName())) {
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        // The cn attribute carries the ref path of the "reset" widget, which ties this anchor to
        // the click handler set up in initEventHandlers. The javascript:void(0) href stops the
        // browser from navigating, so only that handler acts.
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("reset"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        // checkId receives the widget's full labeled input name, and its result is escaped before
        // it is written as the id.
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("reset")})));
        builderContext.append("\"");
        builderContext.append(" href=\"javascript:void(0)\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationUI.Reset_to_global", new Object[]{})));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<td");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        builderContext.appendIndent();
        builderContext.append("<a");
        builderContext.append(" href=\"");
        // Uses the same editor URL as the name link, labeled with the localized override text.
        builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("AuxiliaryNotificationTemplate", "", new QueryParameter[]{new QueryParameter("p", ((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("p")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("desc", ((AuxiliaryTemplateDescriptor)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("template")), ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")))})));
        builderContext.append("\">");
        builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("NotificationUI.Override_global", new Object[]{})));
        builderContext.append("</a>");
        builderContext.appendNewLine();
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</td>");
        builderContext.appendNewLine();
      }
    }
    builderContext.decreaseIndent();
    builderContext.appendIndent();
    builderContext.append("</tr>");
    builderContext.appendNewLine();
  }



  /**
   * Clears the project's content for this template's file name, then queues a refresh of the
   * parent component so the list around this row is redrawn. The reset link is rendered only when
   * p is set.
   */
  public void resetToDefault() {
    ProjectNotificationTemplateImpl.resetContentForProject(((Entity)this.getTemplateParameters().get("p")), ((AuxiliaryTemplateDescriptor)this.getTemplateParameters().get("template")).getFileName());
    Widget.addCommandResponseSafe(this.getParentTemplateComponent(), HtmlTemplate.refresh(this.getParentTemplateComponent()));
  }

  /**
   * Selects the FreeMarker configuration by scope: the "defaultNotificationTemplateConfiguration"
   * bean when p is null, otherwise the configuration the provider returns for that project. It
   * then loads the template by file name and returns its "description" custom attribute, which
   * FreeMarker gives as null when the template has none.
   */
  private String getDescription() {
    Configuration conf = (EntityOperations.equals(((Entity)this.getTemplateParameters().get("p")), null) ? ((FreemarkerConfiguration)ServiceLocator.getBean("defaultNotificationTemplateConfiguration")) : ((NotificationFreemarkerConfigurationProvider)ServiceLocator.getBean("notificationConfigurationProvider")).getConfiguration(((Entity)this.getTemplateParameters().get("p"))));
    try {
      return (String)conf.getTemplate(((AuxiliaryTemplateDescriptor)this.getTemplateParameters().get("template")).getFileName()).getCustomAttribute("description");
    } catch (IOException ioe) {
      return "";
    }

  }

}
