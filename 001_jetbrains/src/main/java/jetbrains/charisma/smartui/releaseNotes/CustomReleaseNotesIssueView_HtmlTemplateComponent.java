package jetbrains.charisma.smartui.releaseNotes;

import java.io.StringWriter;
import java.util.Map;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.controller.ContextualTemplateRenderer;
import jetbrains.youtrack.notifications.model.EntityFreemarkerWrapper;
import jetbrains.youtrack.notifications.model.FreemarkerData;
import jetbrains.youtrack.notifications.model.NullSafeRootSimpleHash;

import webr.framework.textBuilder.TBuilderContext;

public class CustomReleaseNotesIssueView_HtmlTemplateComponent extends TemplateComponent {
  private ContextualTemplateRenderer renderer;
  private FreemarkerData data;

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String templateName) {
    super(null, parentTemplateComponent, templateName);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateActionController templateActionController, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, null, templateName, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String templateName, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, templateName, templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CustomReleaseNotesIssueView", templateParameters);
  }

  public CustomReleaseNotesIssueView_HtmlTemplateComponent() {
    super(null, null, "CustomReleaseNotesIssueView");
  }

  @Override
  protected void onEnter() {
    if (getTemplateParameters().get("showDescription") == null) {
      getTemplateParameters().put("showDescription", false);
    }
    if (getTemplateParameters().get("showComments") == null) {
      getTemplateParameters().put("showComments", false);
    }
    renderer = new ContextualTemplateRenderer();
    data = new FreemarkerData();
  }

  @Override
  protected void renderTemplate(Map<String, Object> rootMap, TBuilderContext builderContext) {
    if (!((IssueImpl) DnqUtils.getPersistentClassInstance(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")), "Issue")).isDraft(((Entity) builderContext.getCurrentTemplateComponent().getTemplateParameters().get("issue")))) {
      builderContext.append(((CustomReleaseNotesIssueView_HtmlTemplateComponent) builderContext.getCurrentTemplateComponent()).render());
    }
  }

  private String render() {
    try {
      data.set("issue", ((Entity) getTemplateParameters().get("issue")));
      data.set("showDescription", ((Boolean) getTemplateParameters().get("showDescription")));
      data.set("showComments", ((Boolean) getTemplateParameters().get("showComments")));
      final StringWriter output = new StringWriter();
      final NullSafeRootSimpleHash hash = new NullSafeRootSimpleHash(data.getRootMap(), ((EntityFreemarkerWrapper) ServiceLocator.getBean("entityFreemarkerWrapper")));
      ((TemplateConfiguration) ServiceLocator.getBean("templateConfiguration")).getTemplate("release_notes_issue_view.ftl").process(hash, output);
      return output.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

}
