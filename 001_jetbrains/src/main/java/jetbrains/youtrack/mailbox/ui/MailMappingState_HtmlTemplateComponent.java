/*
 * Renders one table cell for the entity passed as template parameter m. The cell shows a loader
 * image and a status text while the mailbox that entity links to is reported as running by the
 * mailboxLifecycle bean; otherwise the cell is empty. The entity is written into the p0 attribute
 * and combined with the state label to form the cell id, which is also registered as the refresh
 * target so the cell can be redrawn on its own.
 */
package jetbrains.youtrack.mailbox.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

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
 * Template component for a single state cell. The constructors without a template name default it
 * to MailMappingState.
 */
public class MailMappingState_HtmlTemplateComponent extends TemplateComponent {
  public MailMappingState_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }
  public MailMappingState_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }
  public MailMappingState_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }
  public MailMappingState_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }
  public MailMappingState_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MailMappingState", templateParameters);
  }
  public MailMappingState_HtmlTemplateComponent() {
    super(null, null, "MailMappingState");
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // The id comes from the id request parameter. Its default is built from the labeled name state
    // together with the entity m, which gives each row's cell a distinct id.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("state"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")));

    setRefreshElementId(id);
    // If tryRenderHidden handles this render, no td is written at all.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<td");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("state"));
    builderContext.append("\"");
    builderContext.append(" p0=\"");
    // Converts the m entity to a string with typeConvertManager and HTML-escapes it, so the client
    // element carries the entity it belongs to.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"))));
    builderContext.append("\"");

    HtmlComponentUtil.addTemplateParamAttributes(builderContext);

    builderContext.append(" id=\"");
    // Passes the same name, default and entity to checkId as used for the refresh id above,
    // keeping the rendered id and the refresh target aligned.
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("state"), ((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m")))));
    builderContext.append("\"");

    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.increaseIndent();

    // while the mailbox is being processed, show a loader and its current status
    if (((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).isRunning(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "mailbox"))) {
      builderContext.append("<img src=\"");
      // The loader image path is resolved as a classpath resource URI and HTML-escaped for the src
      // attribute.
      builderContext.append(HtmlStringUtil.html(UrlUtil.getClasspathResourceUri("images/loader.gif", true)));
      builderContext.append("\"");
      builderContext.append("/> ");
      // The status is read through a second lookup of the mailbox association and a separate
      // getStatus call, then HTML-escaped before it is appended after the image.
      builderContext.append(HtmlStringUtil.html(((MailboxLifecycle) ServiceLocator.getBean("mailboxLifecycle")).getStatus(AssociationSemantics.getToOne((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("m"), "mailbox"))));
    }

    // Undoes the indent increase made after the opening td tag, so the closing tag lines up with
    // it.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</td>");
    builderContext.appendNewLine();

  }

}
