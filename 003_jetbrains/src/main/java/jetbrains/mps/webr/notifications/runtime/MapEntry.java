/*
 * String-keyed entry with an Object value; equality and hashing come from AbstractMap.SimpleEntry.
 */
package jetbrains.mps.webr.notifications.runtime;

import java.util.AbstractMap;

/**
 * One named parameter handed to a notification template.
 */
public class MapEntry extends AbstractMap.SimpleEntry<String, Object> {
  public MapEntry(String key, Object value) {
    super(key, value);
  }
}
