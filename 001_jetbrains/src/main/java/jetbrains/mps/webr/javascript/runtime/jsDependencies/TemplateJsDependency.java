/*
 * Bean holding, for one template, the script module names it uses and the InnerTemplate entries
 * for the templates it includes.
 */
package jetbrains.mps.webr.javascript.runtime.jsDependencies;

import java.util.ArrayList;
import java.util.List;

/**
 * The scripts one template needs and the templates it includes, keyed by its class name.
 */
public class TemplateJsDependency {
  private String name;
  private String className;
  /**
   * Both lists start empty. The getters hand out the held list itself, so adding to a returned
   * list changes this bean.
   */
  private List<String> jsDependencies = new ArrayList<String>();
  private List<InnerTemplate> innerTemplates = new ArrayList<InnerTemplate>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public List<String> getJsDependencies() {
    return jsDependencies;
  }

  public void setJsDependencies(List<String> jsDependencies) {
    this.jsDependencies = jsDependencies;
  }

  public List<InnerTemplate> getInnerTemplates() {
    return innerTemplates;
  }

  public void setInnerTemplates(List<InnerTemplate> innerTemplates) {
    this.innerTemplates = innerTemplates;
  }
}
