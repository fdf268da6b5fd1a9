/*
 * Process-wide singleton map from style key to generated class name; ids are never reused or
 * removed.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each inline style key of the generated templates a short CSS class name, the same one for
 * the life of the application.
 */
public class InlineClassIdMap {
  private static final InlineClassIdMap INSTANCE = new InlineClassIdMap();

  private final Map<String, String> ids = new HashMap<String, String>();

  private InlineClassIdMap() {
  }

  public static InlineClassIdMap getInstance() {
    return INSTANCE;
  }

  /**
   * Synchronized because every thread shares the one HashMap, and the id depends on its size at
   * insertion.
   */
  public synchronized String getId(String key) {
    String id = ids.get(key);
    if (id == null) {
      // Ids count up in base 36 from the number of keys already seen: the first key gets "ic0",
      // the 37th "ic10".
      id = "ic" + Integer.toString(ids.size(), Character.MAX_RADIX);
      ids.put(key, id);
    }
    return id;
  }
}
