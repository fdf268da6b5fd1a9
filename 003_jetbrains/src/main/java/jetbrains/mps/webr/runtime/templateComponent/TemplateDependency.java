/*
 * Bean that pairs a template's inherited script list with its stylesheet list and factory class
 * name.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.javascript.runtime.jsDependencies.TemplateJsDependency;

/**
 * A template's script dependencies plus its stylesheets and the factory that creates it.
 */
public class TemplateDependency extends TemplateJsDependency {
  private String factoryClassName;
  /**
   * Starts empty, so the getter returns null only after a setter has been given null.
   */
  private List<String> cssDependencies = new ArrayList<String>();

  public String getFactoryClassName() {
    return factoryClassName;
  }

  public void setFactoryClassName(String factoryClassName) {
    this.factoryClassName = factoryClassName;
  }

  public List<String> getCssDependencies() {
    return cssDependencies;
  }

  public void setCssDependencies(List<String> cssDependencies) {
    this.cssDependencies = cssDependencies;
  }

  /**
   * Returns the same list as getJsDependencies; the stylesheets are not included.
   */
  public List<String> getDependencies() {
    return getJsDependencies();
  }
}
