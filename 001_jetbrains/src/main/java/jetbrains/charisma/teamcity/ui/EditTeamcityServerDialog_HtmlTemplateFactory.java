/*
 * Creates EditTeamcityServerDialog_HtmlTemplateComponent instances. create() calls its no-argument
 * constructor, and create(parent, name, params) passes the parent, the template name and the
 * parameter map straight through.
 */
package jetbrains.charisma.teamcity.ui;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class EditTeamcityServerDialog_HtmlTemplateFactory implements ITemplateFactory {
  public EditTeamcityServerDialog_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new EditTeamcityServerDialog_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> params) {
    return new EditTeamcityServerDialog_HtmlTemplateComponent(parent, name, params);
  }
}
