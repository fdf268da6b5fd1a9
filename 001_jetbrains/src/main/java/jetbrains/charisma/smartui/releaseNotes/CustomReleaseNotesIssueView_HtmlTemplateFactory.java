package jetbrains.charisma.smartui.releaseNotes;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class CustomReleaseNotesIssueView_HtmlTemplateFactory implements ITemplateFactory {
  public CustomReleaseNotesIssueView_HtmlTemplateFactory() {
  }

  @Override
  public TemplateComponent create() {
    return new CustomReleaseNotesIssueView_HtmlTemplateComponent();
  }

  @Override
  public TemplateComponent create(TemplateComponent templateComponent, String templateName, Map<String, Object> templateParameters) {
    return new CustomReleaseNotesIssueView_HtmlTemplateComponent(templateComponent, templateName, templateParameters);
  }

}
