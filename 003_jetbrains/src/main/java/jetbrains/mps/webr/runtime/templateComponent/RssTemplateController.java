/*
 * Action factory for an RSS template, created with a null parent argument. Its name is set once in
 * the constructor and only read afterwards.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class RssTemplateController extends ActionFactory {

  private String myTemplateName;

  protected RssTemplateController(String templateName) {
    super(null);
    this.setTemplateName(templateName);
  }

  public String getTemplateName() {
    return myTemplateName;
  }

  private void setTemplateName(String value) {
    myTemplateName = value;
  }
}
