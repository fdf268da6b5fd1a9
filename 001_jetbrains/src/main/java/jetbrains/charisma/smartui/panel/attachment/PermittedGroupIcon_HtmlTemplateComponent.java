/*
 * Renders a small span for an attachment whose permittedGroup link is set, and writes nothing
 * otherwise. The span's title is the localized message keyed PermittedGroupIcon.Visible_to_{0},
 * filled with the group's name, and the span carries the class "limited". The constructors only
 * pass the controller, parent, template name and parameters on to TemplateComponent. All the work
 * happens in renderTemplate, which reads the attachment entity from the "attachment" template
 * parameter.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class PermittedGroupIcon_HtmlTemplateComponent extends TemplateComponent {
  public PermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or a controller, the component takes the fixed template name
   * "PermittedGroupIcon"; the no-argument form below does the same with no parameters.
   */
  public PermittedGroupIcon_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "PermittedGroupIcon", templateParameters);
  }

  public PermittedGroupIcon_HtmlTemplateComponent() {
    super(null, null, "PermittedGroupIcon");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The permittedGroup link is read from the attachment; when EntityOperations.equals finds it
    // null, the method returns without output, so an attachment without a group gets no markup at
    // all.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "permittedGroup"), null))) {
      builderContext.appendIndent();
      builderContext.append("<span");
      builderContext.append(" title=\"");
      // The group name is HTML-escaped and passed as the second message argument after
      // builderContext, with the all-users group name for the locale as the last argument to get;
      // the finished message is escaped again for the attribute.
      builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("PermittedGroupIcon.Visible_to_{0}", new Object[]{builderContext, HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne((Entity)builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachment"), "permittedGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))})));
      builderContext.append("\"");
      builderContext.append(" class=\"limited\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      {
        // The body is only an indented blank line, so the element's information lives in its title
        // and class.
        builderContext.appendIndent();
        builderContext.appendNewLine();
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</span>");
      builderContext.appendNewLine();
    }
  }
}
