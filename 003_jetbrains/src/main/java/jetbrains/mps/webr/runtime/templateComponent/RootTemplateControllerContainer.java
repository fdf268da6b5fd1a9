/*
 * Registry of root template controllers looked up by template name without regard to case.
 * Registration and lookup both go through the same lowercasing key, so "Main" and "main" find the
 * same controller.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public class RootTemplateControllerContainer {
  private Map<String, RootTemplateController> rootTemplateControllerMap = MapSequence.fromMap(new HashMap<String, RootTemplateController>());

  public void setRootTemplateControllers(List<RootTemplateController> rootTemplateControllers) {
    for (RootTemplateController rootTemplateController : ListSequence.fromList(rootTemplateControllers)) {
      // A later controller with the same lowercased name replaces an earlier one; entries are only
      // ever added, never removed.
      MapSequence.fromMap(rootTemplateControllerMap).put(getKey(rootTemplateController.getTemplateName()), rootTemplateController);
    }
  }

  public boolean containsTemplate(String templateName) {
    return MapSequence.fromMap(rootTemplateControllerMap).containsKey(getKey(templateName));
  }

  public RootTemplateController getRootTemplateController(String templateName) {
    return MapSequence.fromMap(rootTemplateControllerMap).get(getKey(templateName));
  }

  private static String getKey(String templateName) {
    // A null name stays null, which HashMap accepts as a key.
    return (templateName == null ? null : templateName.toLowerCase());
  }
}
