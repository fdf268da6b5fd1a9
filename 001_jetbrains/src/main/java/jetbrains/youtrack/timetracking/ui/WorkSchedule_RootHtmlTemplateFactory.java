/*
 * Creates WorkSchedule root template components, either without arguments or attached to a parent
 * under a given name with a parameter map that is passed straight to the constructor.
 */
package jetbrains.youtrack.timetracking.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class WorkSchedule_RootHtmlTemplateFactory implements ITemplateFactory {
  public TemplateComponent create() {
    return new WorkSchedule_RootHtmlTemplateComponent();
  }

  public TemplateComponent create(final TemplateComponent parent, final String name, final Map<String, Object> params) {
    return new WorkSchedule_RootHtmlTemplateComponent(parent, name, params);
  }
}
