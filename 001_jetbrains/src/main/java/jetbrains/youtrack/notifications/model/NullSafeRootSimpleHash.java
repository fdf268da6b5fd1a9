/*
 * Serves as a FreeMarker root hash that checks the raw map before wrapping a value, so a key that
 * is absent or mapped to null yields null.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleHash;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Map;

public class NullSafeRootSimpleHash implements TemplateHashModel {
  private SimpleHash hashModel;
  private Map root;

  public NullSafeRootSimpleHash(Map map, ObjectWrapper wrapper) {
    hashModel = new SimpleHash(map, wrapper);
    // The raw map is kept only to test each key before the SimpleHash lookup.
    root = map;
  }

  public boolean isEmpty() throws TemplateModelException {
    return hashModel.isEmpty();
  }

  public TemplateModel get(String key) throws TemplateModelException {

    // keys that are missing or mapped to null in the root map yield null
    Object result = root.get(key);

    return (result == null) ? null : hashModel.get(key);
  }
}
