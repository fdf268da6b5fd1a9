/*
 * Creates InfoDlg template components for the template framework. The no-argument create uses the
 * default "InfoDlg" template name, and the other create passes parent, name and parameters to the
 * matching constructor.
 */
package jetbrains.charisma.smartadmin.admin2;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.ITemplateFactory;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class InfoDlg_HtmlTemplateFactory implements ITemplateFactory {
  public InfoDlg_HtmlTemplateFactory() {
  }

  public TemplateComponent create() {
    return new InfoDlg_HtmlTemplateComponent();
  }

  public TemplateComponent create(TemplateComponent parent, String name, Map<String, Object> _templateParameters) {
    return new InfoDlg_HtmlTemplateComponent(parent, name, _templateParameters);
  }
}
