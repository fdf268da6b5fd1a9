/*
 * Plain record with one getter and one setter per property. The three lists start empty, so a
 * record made for a template with no stored entry answers with empty lists, not null. Getters hand
 * out the stored lists themselves and setters keep the given list, so a change made through either
 * side is seen by everyone holding the record.
 */
package jetbrains.mps.webr.stateless.template.dependency;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependencies recorded for one stateless template, keyed by its class name: the super template,
 * the included templates and the JS and CSS resource names it uses itself.
 */
public class TemplateDependency {
  private String myTemplateClassName;
  /**
   * Class name of the super template, or null when none was set.
   */
  private String mySuperTemplate;
  private List<String> myIncludedTemplates = new ArrayList<String>();
  private List<String> myJsDependencies = new ArrayList<String>();
  private List<String> myCssDependecies = new ArrayList<String>();

  public TemplateDependency() {
  }

  public String getTemplateClassName() {
    return myTemplateClassName;
  }

  public void setTemplateClassName(String value) {
    myTemplateClassName = value;
  }

  public String getSuperTemplate() {
    return mySuperTemplate;
  }

  public void setSuperTemplate(String value) {
    mySuperTemplate = value;
  }

  public List<String> getIncludedTemplates() {
    return myIncludedTemplates;
  }

  public void setIncludedTemplates(List<String> value) {
    myIncludedTemplates = value;
  }

  public List<String> getJsDependencies() {
    return myJsDependencies;
  }

  public void setJsDependencies(List<String> value) {
    myJsDependencies = value;
  }

  public List<String> getCssDependecies() {
    return myCssDependecies;
  }

  public void setCssDependecies(List<String> value) {
    myCssDependecies = value;
  }
}
