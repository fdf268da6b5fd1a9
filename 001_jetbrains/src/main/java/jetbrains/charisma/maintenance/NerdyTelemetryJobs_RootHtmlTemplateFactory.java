/*
 * Factory that creates the NerdyTelemetryJobs page component, either with defaults or attached to
 * a parent with a given template name and parameters.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class NerdyTelemetryJobs_RootHtmlTemplateFactory implements ITemplateFactory {

    public TemplateComponent create() {
        return new NerdyTelemetryJobs_RootHtmlTemplateComponent();
    }

    public TemplateComponent create(TemplateComponent parent, String templateName, Map<String, Object> templateParameters) {
        return new NerdyTelemetryJobs_RootHtmlTemplateComponent(parent, templateName, templateParameters);
    }

}
