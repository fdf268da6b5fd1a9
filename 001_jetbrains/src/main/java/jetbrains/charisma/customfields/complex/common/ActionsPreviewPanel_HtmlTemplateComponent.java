/*
 * Renders a panel that lists the pending actions as a numbered list of their presentations, or a
 * localized "no changes" message when there are none. The actions live in one field that three
 * methods share. refresh stores a new sequence and queues a re-render of this component as a
 * command response. reset clears the field, and applyActions runs every stored action against a
 * given issue. The div's id comes from the full labeled input name for "editActions" and is
 * registered as the refresh element id, so that a refresh re-renders this same element.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ActionsPreviewPanel_HtmlTemplateComponent extends TemplateComponent {
  /**
   * The sequence shown by renderTemplate and run by applyActions; refresh replaces it and reset
   * nulls it.
   */
  private Iterable<Action> actions;

  public ActionsPreviewPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public ActionsPreviewPanel_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public ActionsPreviewPanel_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public ActionsPreviewPanel_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * The constructors without a template name use the fixed name "ActionsPreviewPanel" and have no
   * controller and no parent.
   */
  public ActionsPreviewPanel_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "ActionsPreviewPanel", templateParameters);
  }

  public ActionsPreviewPanel_HtmlTemplateComponent() {
    super(null, null, "ActionsPreviewPanel");
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // The id must be computed before anything is written, because setRefreshElementId needs it and
    // the same expression is written again as the div's id attribute.
    String id = ParameterUtil.getParameterString("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editActions")});
    setRefreshElementId(id);
    // When tryRenderHidden returns true, none of the markup below is written.
    if (!(tryRenderHidden(rootMap, builderContext, id))) {
      builderContext.appendIndent();
      builderContext.append("<div");
      builderContext.append(" cn=\"");
      builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("editActions"));
      builderContext.append("\"");
      HtmlComponentUtil.addTemplateParamAttributes(builderContext);
      builderContext.append(" id=\"");
      builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", new Object[]{builderContext.getCurrentTemplateComponent().getFullLabeledInputName("editActions")})));
      builderContext.append("\"");
      builderContext.append(" style=\"height: 100%;margin-left: 15px\"");
      builderContext.append(">");
      builderContext.appendNewLine();
      builderContext.increaseIndent();
      // With an empty sequence the list is left out entirely and the localized
      // ActionsPreviewPanel.No_changes message takes its place.
      if (Sequence.fromIterable(this.actions).isNotEmpty()) {
        builderContext.appendIndent();
        builderContext.append("<ol");
        builderContext.append(" style=\"list-style: inside decimal\"");
        builderContext.append(">");
        builderContext.appendNewLine();
        builderContext.increaseIndent();
        // Each action becomes one item in iteration order, so the numbers on screen match the
        // order in which applyActions applies them.
        for (Action action : this.actions) {
          builderContext.appendIndent();
          builderContext.append("<li");
          builderContext.append(">");
          builderContext.append(action.getPresentation());
          builderContext.append("</li>");
          builderContext.appendNewLine();
        }
        builderContext.decreaseIndent();
        builderContext.appendIndent();
        builderContext.append("</ol>");
        builderContext.appendNewLine();
      } else {
        ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("ActionsPreviewPanel.No_changes", builderContext, new Object[0]);
      }
      builderContext.decreaseIndent();
      builderContext.appendIndent();
      builderContext.append("</div>");
      builderContext.appendNewLine();
    }
  }

  public void reset() {
    this.actions = null;
  }

  public void refresh(Iterable<Action> actions) {
    // The field is set before the refresh response is queued, so the re-render reads the new
    // actions.
    this.actions = actions;
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }

  public void applyActions(final Object issue) {
    // Every action is applied to the same issue object, one after another in sequence order.
    Sequence.fromIterable(actions).visitAll(new IVisitor<Action>() {
      public void visit(Action it) {
        it.applyTo(issue);
      }
    });
  }
}
