/*
 * Bean property holder that names, by class name, one template included by another.
 */
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

/**
 * A template included by another one, by class name.
 */
public class InnerTemplate {
  private String className;

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }
}
