/*
 * Acts as a FreeMarker value that holds nothing but never fails on use: it prints as "null", is an
 * empty sequence, and as a hash or method returns itself.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.List;

public class NullModel implements TemplateSequenceModel, TemplateHashModel, TemplateScalarModel, TemplateMethodModelEx {

  public boolean isEmpty() throws TemplateModelException {
    return true;
  }

  public String getAsString() throws TemplateModelException {
    return "null";
  }

  /**
   * Returning itself lets a chain such as x.a.b() keep resolving to this object.
   */
  public TemplateModel get(String key) throws TemplateModelException {
    return this;
  }

  public Object exec(List arguments) throws TemplateModelException {
    return this;
  }

  public int size() throws TemplateModelException {
    return 0;
  }

  public TemplateModel get(int index) throws TemplateModelException {
    return null;
  }
}
