/*
 * Writes one html line for an attachment event. The component takes the event and the display name
 * from the template parameters of the component currently being built, and casts the event target
 * to an attachment. It then writes an anchor to the attachment's URL only when the attachment is
 * not removed and the resident user may read it; otherwise it writes the bare name. Both branches
 * write the same name value and end the line the same way.
 */
package jetbrains.charisma.eventRenderers;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Renders the attachment of an attachment event: a link to the file while it still exists and the
 * viewer may read it, else just its name. The "name" parameter is already HTML-escaped.
 */
public class IssueAttachmentEvent_HtmlTemplateComponent extends TemplateComponent {
  /**
   * Builds the component with no action controller; the two constructors differ only in that.
   */
  public IssueAttachmentEvent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public IssueAttachmentEvent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    // Parameters are read through the builder context's current component rather than from fields
    // of this instance.
    Entity attachment = DnqUtils.cast(((Event) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("event")).getTarget(), "IssueAttachment");
    String name = (String) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("name");
    builderContext.appendIndent();
    // The removal test comes first, so the accessibility check is never made on a removed entity;
    // a removed or unreadable attachment falls through to plain text.
    if (!(EntityOperations.isRemoved(attachment)) && ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).isAccessible(CurrentUserResidence.getResident(), Operation.READ, attachment)) {
      builderContext.append("<a");
      builderContext.append(" href=\"");
      // The URL is escaped because it sits inside a double-quoted attribute; target _blank opens
      // it in a new window.
      builderContext.append(HtmlStringUtil.html(((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).getUrl(attachment)));
      builderContext.append("\"");
      builderContext.append(" target=\"_blank\">");
      builderContext.append(name);
      builderContext.append("</a>");
    } else {
      builderContext.append(name);
    }
    builderContext.appendNewLine();
  }
}
