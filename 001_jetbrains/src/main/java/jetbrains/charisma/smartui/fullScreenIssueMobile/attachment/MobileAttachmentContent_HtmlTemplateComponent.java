/*
 * Writes a list with one item per entity in the "attachments" parameter, each item a link to that
 * attachment's URL labelled with its name. Before any output it registers the list id as the
 * refresh element and asks tryRenderHidden whether to stop there. The URL comes from the
 * IssueAttachment persistent class, not from the entity's own properties.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.attachment;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Mobile list of the "attachments" it is given, each a link to the file. It is loaded on demand.
 */
public class MobileAttachmentContent_HtmlTemplateComponent extends TemplateComponent {

  public MobileAttachmentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAttachmentContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileAttachmentContent_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileAttachmentContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAttachmentContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileAttachmentContent", templateParameters);
  }

  public MobileAttachmentContent_HtmlTemplateComponent() {
    super(null, null, "MobileAttachmentContent");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mobileAttachments"));
    setRefreshElementId(id);
    // When tryRenderHidden returns true it has handled the output, and the list markup is skipped;
    // the refresh id is set before this check either way.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<ul");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mobileAttachments"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mobileAttachments"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mobile-attachments\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    // The parameter is cast to an Iterable of entities on each render. An empty one gives an empty
    // list, with only the opening and closing tags.
    for (Entity attachment : Sequence.fromIterable(((Iterable<Entity>) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("attachments")))) {
      builderContext.appendIndent();
      builderContext.append("<li><a href=\"");
      // The persistent class instance for "IssueAttachment" builds the URL for the given entity,
      // and the URL is escaped because it sits inside an attribute.
      builderContext.append(HtmlStringUtil.html(((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).getUrl(attachment)));
      // target="_blank" opens the file in a new browsing context.
      builderContext.append("\" target=\"_blank\">");
      // The name is read with a null default and escaped before it becomes the link text.
      builderContext.append(HtmlStringUtil.html(((String) PrimitiveAssociationSemantics.get(attachment, "name", String.class, null))));
      builderContext.append("</a></li>");
      builderContext.appendNewLine();
    }
    builderContext.appendIndent();
    builderContext.append("</ul>");
    builderContext.appendNewLine();
  }
}
