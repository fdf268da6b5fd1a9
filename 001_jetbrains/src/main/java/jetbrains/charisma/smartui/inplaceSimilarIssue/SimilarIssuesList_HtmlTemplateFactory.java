/*
 * Creates SimilarIssuesList components, either standalone with the default template name or
 * attached to a given parent with a name and parameters.
 */
package jetbrains.charisma.smartui.inplaceSimilarIssue;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SimilarIssuesList_HtmlTemplateFactory implements ITemplateFactory {
    public SimilarIssuesList_HtmlTemplateFactory() {
    }

    public TemplateComponent create() {
        return new SimilarIssuesList_HtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
      return new SimilarIssuesList_HtmlTemplateComponent(parent, name, params);
    }
  }
