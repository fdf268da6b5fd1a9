/*
 * Renders attachment add and remove events. The title is a localized "Attachments" label, and the
 * body depends on the event type. For ADD, an IssueAttachmentEvent_HtmlTemplateComponent is
 * wrapped in a change-block span under ref "aat". For REMOVE, the same child is also nested in an
 * indented "old" span under ref "rat". Any other type gets an empty body. The attachment name is
 * read and escaped once, before the branch, and both closures share it.
 */
package jetbrains.charisma.eventRenderers;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventTypeImpl;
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

public class AttachmentsEventRenderer extends TitleBodyEventRenderer {
  @Override
  protected String body(final Event e) {
    Entity eventType = e.getType();
    final Entity attach = DnqUtils.cast(e.getTarget(), "IssueAttachment");
    // The name defaults to null when absent and is passed through HtmlStringUtil.html before it
    // becomes a template parameter.
    final String name = HtmlStringUtil.html(PrimitiveAssociationSemantics.get(attach, "name", String.class, null));
    // Event types are entities, so they are compared with EntityOperations.equals against the ADD
    // type rather than by reference.
    if (EntityOperations.equals(eventType, EventTypeImpl.ADD.get())) {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"change-block\">");

          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("event", e);
          childTemplateParameters.put("name", name);

          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;

          // With a current component, the child named from "aat" and the attachment is reused with
          // new parameters if it was built before. Otherwise a new child is made, with no parent
          // or name when no current component exists.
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
          // The ref name matches the prefix used to derive the child name, and the attachment
          // becomes the call parameter.
          childTemplateComponent.setRefName("aat");
          childTemplateComponent.setCallParam(attach);
          final TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          // Registration happens only when a parent component exists; the child then renders into
          // the same builder context.
          if (parentComponent != null) {
            parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          builderContext.append("</span>");
          builderContext.appendNewLine();
        }
      }, false);
    } else if (EntityOperations.equals(eventType, EventTypeImpl.REMOVE.get())) {
      // The REMOVE branch nests the child one level deeper, inside an "old" span within the
      // change-block span.
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        @Override
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<span class=\"change-block\">");
          builderContext.appendNewLine();
          // Indentation is raised for the inner span and lowered again before the outer span
          // closes, so the two closing tags line up with their openings.
          builderContext.increaseIndent();
          builderContext.appendIndent();
          builderContext.append("<span class=\"old\">");

          Map<String, Object> childTemplateParameters = new StringHashMap();
          childTemplateParameters.put("event", e);
          childTemplateParameters.put("name", name);

          final TemplateComponent currentTemplateComponent = builderContext.getCurrentTemplateComponent();
          TemplateComponent childTemplateComponent = null;

          if (currentTemplateComponent != null) {
            // The "rat" prefix keeps this child's name distinct from the one the ADD branch
            // derives for the same attachment.
            String childTemplateName = ParameterUtil.getParameterString("rat", new Object[]{attach});
            childTemplateComponent = builderContext.getOldChildTemplateComponent(childTemplateName);
            if (childTemplateComponent == null) {
              childTemplateComponent = new IssueAttachmentEvent_HtmlTemplateComponent(currentTemplateComponent, childTemplateName, childTemplateParameters);
            } else {
              childTemplateComponent.setTemplateParameters(childTemplateParameters);
            }
          } else {
            childTemplateComponent = new IssueAttachmentEvent_HtmlTemplateComponent(null, null, null, childTemplateParameters);
          }
          childTemplateComponent.setRefName("rat");
          childTemplateComponent.setCallParam(attach);
          final TemplateComponent parentComponent = builderContext.getCurrentTemplateComponent();
          if (parentComponent != null) {
            parentComponent.addChildTemplateComponent(childTemplateComponent.getTemplateName(), childTemplateComponent);
          }
          TemplateComponent.buildTemplateComponent(childTemplateComponent, builderContext);
          // Closes the inner "old" span; the outer change-block span is closed after the indent is
          // restored.
          builderContext.append("</span>");
          builderContext.appendNewLine();

          builderContext.decreaseIndent();
          builderContext.appendIndent();
          builderContext.append("</span>");
          builderContext.appendNewLine();

        }
      }, false);
    }
    // Reached only when the event type is neither ADD nor REMOVE, because both branches return.
    return "";
  }

  @Override
  protected String title(Event e) {
    // The title is looked up by key in the "localizer" bean and does not depend on the event.
    return Localizer.class.cast(ServiceLocator.getBean("localizer")).localizedMsg("AttachmentsEventRenderer.Attachments", new Object[0]);
  }
}
