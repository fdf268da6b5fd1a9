package jetbrains.jetpass.dao.api.permissionCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance of each distinct string, so equal ids share storage and compare by reference.
 */
public class StringInterner {
  private final Map<String, String> strings = new HashMap<String, String>();

  public String intern(String s) {
    if (s == null) {
      return null;
    }
    String interned = strings.get(s);
    if (interned == null) {
      strings.put(s, s);
      interned = s;
    }
    return interned;
  }
}
