/*
 * Holds string constants naming the entity kinds handled over REST, plus a static helper that
 * flattens a JAX-RS multivalued map, such as query or form parameters, to one value per key.
 */
package jetbrains.charisma.smartadmin.rest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class RestEntities {
  public static final String USER = "User";
  public static final String GROUP = "Group";
  public static final String ROLE = "Role";
  public static final String PERMISSION = "Permission";
  public static final String PROJECT = "Project";
  public static final String BUILD = "Project build";
  public static final String SUBSYSTEM = "Subsystem";
  public static final String VERSION = "Version";
  public static final String PROJECT_CUSTOM_FIELD = "Project custom field";
  public static final String CUSTOM_FIELD_TYPE = "Custom field type";
  public static final String CUSTOM_FIELD_PROTOTYPE = "Custom field prototype";
  public static final String ISSUE_LINK_TYPE = "Issue link type";

  /**
   * Builds a new HashMap holding the first value of each key, so later values are dropped:
   * {a:[1,2], b:[3]} gives {a:1, b:3}. A key whose value list is empty maps to null, since
   * getFirst returns null then.
   */
  public static Map<String, String> getSingleValuedMap(MultivaluedMap<String, String> mmap) {
    Map<String, String> result = MapSequence.fromMap(new HashMap<String, String>());
    Set<String> keys = mmap.keySet();
    for (String key : SetSequence.fromSet(keys)) {
      MapSequence.fromMap(result).put(key, mmap.getFirst(key));
    }
    return result;
  }
}
