/*
 * Template component with no content that tracks only its dotted path, so lookups below it return
 * further such components and widgets instead of null.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import webr.framework.runtime.response.JsCommandResponse;

public class FakeTemplateComponent implements ITemplateComponent {
  private String fqName;

  public FakeTemplateComponent(String parentFqName, String name) {
    // Paths are joined with dots: parent "page" and name "list" give "page.list", and its widget
    // "ok" gets "page.list.ok".
    fqName = parentFqName + "." + name;
  }

  public void addCommandResponse(JsCommandResponse commandResponse) {
    // Cannot accept responses, so callers must not send commands to it.
    throw new UnsupportedOperationException();
  }

  public Widget getWidget(String name) {
    return new WidgetFake(fqName + "." + name);
  }

  public ITemplateComponent getChild(String name) {
    return new FakeTemplateComponent(this.getTemplatePath(), name);
  }

  public String getTemplatePath() {
    return fqName;
  }

  /**
   * Returns the real child when c has one, and otherwise a FakeTemplateComponent under c's path.
   */
  public static ITemplateComponent getChild(ITemplateComponent c, String name) {
    ITemplateComponent child = c.getChild(name);
    if (child == null) {
      return new FakeTemplateComponent(c.getTemplatePath(), name);
    }
    return child;
  }
}
