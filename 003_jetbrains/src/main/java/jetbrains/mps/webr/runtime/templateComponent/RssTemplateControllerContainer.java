/*
 * Case-insensitive registry of RSS template controllers. Names are lowercased both when stored and
 * when looked up, and an unknown name yields null.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public class RssTemplateControllerContainer {
  private Map<String, RssTemplateController> rssTemplateControllerMap = MapSequence.fromMap(new HashMap<String, RssTemplateController>());

  public void setRssTemplateControllers(List<RssTemplateController> rssTemplateControllers) {
    for (RssTemplateController rssTemplateController : ListSequence.fromList(rssTemplateControllers)) {
      // Names that differ only in case overwrite each other, so the last one in the list wins.
      MapSequence.fromMap(rssTemplateControllerMap).put(getKey(rssTemplateController.getTemplateName()), rssTemplateController);
    }
  }

  public RssTemplateController getRssTemplateController(String templateName) {
    return MapSequence.fromMap(rssTemplateControllerMap).get(getKey(templateName));
  }

  private static String getKey(String templateName) {
    // Null maps to a null key instead of failing.
    return (templateName == null ? null : templateName.toLowerCase());
  }
}
