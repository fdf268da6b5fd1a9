/*
 * Renders the table cell with the processing state of the mailbox given as template parameter
 * "ms". It first derives the element id and registers it for refresh; tryRenderHidden may then end
 * rendering early. Otherwise it writes a <td> with the ref path, the mailbox converted to a
 * string, the template parameter attributes and the id. Its content comes from the
 * mailboxLifecycle bean: a loader image plus status while a fetch runs, else the status alone.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.mailbox.persistent.MailboxLifecycle;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

/**
 * A table cell showing the processing state of mailbox "ms": a loader and the current status while
 * it is being fetched, else the status of its last fetch.
 */
public class MailboxState_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The constructors differ only in whether a controller, a parent, a name and a parameter map are
   * given.
   */
  public MailboxState_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MailboxState_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MailboxState_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MailboxState_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  /**
   * Root form with the default template name "MailboxState".
   */
  public MailboxState_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailboxState", templateParameters);
  }
  public MailboxState_HtmlTemplateComponent() {
    super(null, null, "MailboxState");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the "id" parameter, the full labeled input name of "state" and the
    // mailbox, the same three inputs passed to checkId below.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("state"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ms")));

    // Set before the hidden check, so the refresh id is recorded even when tryRenderHidden ends
    // rendering.
    setRefreshElementId(id);
    // When true, tryRenderHidden has handled the output and none of the cell markup below is
    // written.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" cn=\"");
    // The cn attribute carries the ref path of "state".
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("state"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // p0 holds the mailbox converted to a string by the typeConvertManager bean, passed through
    // HtmlStringUtil.html.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ms"))));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // checkId is given the same inputs used to build the refresh id at the start of the method.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("state"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ms")))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    // Raised for the content and lowered again before </td>.
    builderContext.increaseIndent();

    // isRunning is true only while a fetch holds the mailbox in the lifecycle map; a null "ms"
    // gives false.
    if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isRunning((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ms"))) {
      builderContext.append("<img src=\"");
      // The loader image is a classpath resource; the second argument is passed as true.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
      builderContext.append("\"");
      builderContext.append("/> ");
      // getStatus reads the same "status" property as the other branch, so the two branches differ
      // only by the loader image.
      builderContext.append(HtmlStringUtil.html(((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).getStatus((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ms"))));
    } else {
      builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("ms"), "status", String.class, null)));
    }

    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

  }

}
