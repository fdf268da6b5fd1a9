/*
 * Renders an attachment rename as a titled HTML fragment. The title is a localized label. The body
 * wraps an IssueAttachmentEvent_HtmlTemplateComponent in a change-block span, passing it the event
 * and an old-to-new fragment built by getNameChange. When the builder context has a current
 * template component, the child is looked up by name and reused; otherwise a standalone child is
 * built.
 */
package jetbrains.charisma.eventRenderers;

import java.util.Map;

import jetbrains.charisma.event.Event;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringHashMap;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class AttachmentRenameEventRenderer extends TitleBodyEventRenderer {
  @Override
  protected String body(final Event e) {
    // The target, cast to IssueAttachment, also keys the child template name and serves as its
    // call parameter.
    final Entity attach = DnqUtils.cast(e.getTarget(), "IssueAttachment");
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<span class=\"change-block\">");

        Map<String, Object> childTemplateParameters = new StringHashMap();
        childTemplateParameters.put("event", e);
        // The rename fragment is rendered to a string first and passed as the "name" parameter for
        // the child template to embed.
        childTemplateParameters.put("name", getNameChange(e));

        final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
        TemplateComponent childTemplateComponent = null;

        // With a current component, the child name is derived from "aat" and the attachment. A
        // child already built under that name is reused with fresh parameters instead of being
        // recreated. Without a current component, a parentless, unnamed child is built.
        if (currentTemplateComponent != null) {
          String childTemplateName = ParameterUtil.getParameterString("aat", new Object[]{attach});
          childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
          if (childTemplateComponent == null) {
            childTemplateComponent = new IssueAttachmentEvent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
          } else {
            childTemplateComponent.setTemplateParameters(childTemplateParameters);
          }
        } else {
          childTemplateComponent = new IssueAttachmentEvent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
        }
        childTemplateComponent.setRefName("aat");
        childTemplateComponent.setCallParam(attach);
        // The child is registered under its template name only when a parent component exists.
        final TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
        if (parentComponent != null) {
          parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
        }
        // The child writes its output into the same builder context, so it lands between the
        // opening and closing span tags.
        TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);

        builderContext.append("</span>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  protected String title(Event e) {
    // The label is looked up by key in the "localizer" bean, with no arguments.
    return Localizer.class.cast(ServiceLocator.getBean("localizer")).localizedMsg("AttachmentRenameEventRenderer.Attachment_name", new Object[0]);
  }

  /**
   * Builds three indented lines: the old value, a delimiter span, and the new value, with both
   * values passed through HtmlStringUtil.html. For example, renaming "a.txt" to "b.txt" gives
   * a.txt, then the arrow span, then b.txt.
   */
  private String getNameChange(final Event event) {
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      @Override
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(event.getOldPropertyValue()));
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append("<span class=\"value-delimiter\">");
        builderContext.append(TitleBodyEventRenderer.getArrowDelimeter());
        builderContext.append("</span>");
        builderContext.appendNewLine();

        builderContext.appendIndent();
        builderContext.append(HtmlStringUtil.html(event.getNewPropertyValue()));
        builderContext.appendNewLine();
      }
    }, false);
  }
}
