/*
 * Action factory for a root template, created with a null parent argument and named by its
 * template. It also carries an allow-anonymous flag, which is false until set.
 */
package jetbrains.mps.webr.runtime.templateComponent;

public abstract class RootTemplateController extends ActionFactory {

  private String templateName;
  private boolean allowAnonymous;

  protected RootTemplateController(String templateName) {
    super(null);
    this.templateName = templateName;
  }

  public String getTemplateName() {
    return templateName;
  }

  public void setAllowAnonymous(boolean allowAnonymous) {
    this.allowAnonymous = allowAnonymous;
  }

  public boolean getAllowAnonymous() {
    return allowAnonymous;
  }
}
