/*
 * Renders a textarea and a Comment button inside a div, and wires the button's click to
 * addComment. addComment reads the posted text and, if it has non-blank content, adds it as a
 * comment to the "issue" entity through the Issue persistent class. It then queues a refresh of
 * this component, which renders the form again with the value registered for the textarea during
 * rendering. As in the other on-demand parts, tryRenderHidden may end rendering before any markup
 * is written.
 */
package jetbrains.charisma.smartui.fullScreenIssueMobile.comments;

import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.InputValue;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

/**
 * Mobile form adding a comment to "issue". It is loaded on demand; after a comment is added the
 * form is rendered empty again.
 */
public class MobileAddComment_HtmlTemplateComponent extends TemplateComponent {

  public MobileAddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public MobileAddComment_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public MobileAddComment_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public MobileAddComment_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  /**
   * Without a parent or controller the template name is "MobileAddComment".
   */
  public MobileAddComment_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "MobileAddComment", templateParameters);
  }

  public MobileAddComment_HtmlTemplateComponent() {
    super(null, null, "MobileAddComment");
  }

  /**
   * The handler is bound to the widget named "addComment", which must match the label of the
   * button in renderTemplate.
   */
  protected void initEventHandlers() {
    addEventHandler(new TemplateEventHandler(getWidget("addComment").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      // The handler calls addComment on this component, so the "issue" parameter is read when the
      // click is handled.
      public void invoke() {
        MobileAddComment_HtmlTemplateComponent.this.addComment();
      }
    }));
  }

  protected void renderTemplate(final Map<String, Object> rootMap, final TBuilderContext builderContext) {
    // An explicit "id" wins over the id built from the "mobileAddComment" label.
    final String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mobileAddComment"));
    setRefreshElementId(id);
    // The refresh id is set before this check, whichever way it goes.
    if (tryRenderHidden(rootMap, builderContext, id)) {
      return;
    }
    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("mobileAddComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("mobileAddComment"))));
    builderContext.append("\"");
    builderContext.append(" class=\"mobile-add-comment\"");
    builderContext.append(">");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<textarea");
    builderContext.append(" name=\"");
    // The name attribute comes from getParameterStringWithPost for the full "commentText" label
    // name, escaped; the same label also supplies the id below.
    builderContext.append(HtmlStringUtil.html(ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentText"))));
    builderContext.append("\"");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("commentText"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentText"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-input\">");
    // registerInputValue ties the textarea to an InputValue that starts as an empty string and
    // passes it the posted value for the same name. The text it returns is escaped and written as
    // the textarea content.
    builderContext.append(HtmlStringUtil.html(builderContext.getCurrentTemplateComponent().registerInputValue(new InputValue<String>(""), ParameterUtil.getParameterStringWithPost(builderContext.getCurrentTemplateComponent().getFullLabeledInputName("commentText"), true), false)));
    builderContext.append("</textarea>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    builderContext.append("<button");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("addComment"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("addComment"))));
    builderContext.append("\"");
    builderContext.append(" class=\"jt-button submit-btn\"");
    builderContext.append(">Comment</button>");
    builderContext.appendNewLine();
    builderContext.appendIndent();
    // The closing div is written at the indent level of the opening one; this component never
    // changes the indent.
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }

  /**
   * Adds the posted text as a comment of the issue; an empty text adds nothing.
   */
  public void addComment() {
    // The text is looked up by the widget id of the widget whose name getParameterString gives for
    // "commentText", and is converted to a String.
    String text = (String) ControllerOperations.getLabeledInputValue(this.getWidget(ParameterUtil.getParameterString("commentText")).getWidgetId(), String.class);
    // Null, empty and whitespace-only text are skipped. Any other text is passed on untrimmed, so
    // "  ok " reaches addComment with its spaces.
    if (text != null && text.trim().length() > 0) {
      ((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) getTemplateParameters().get("issue")), "Issue")).addComment(text, ((Entity) getTemplateParameters().get("issue")));
    }
    // The refresh is queued whether or not a comment was added, so even a blank submit re-renders
    // the form.
    Widget.addCommandResponseSafe(this, HtmlTemplate.refresh(this));
  }
}
