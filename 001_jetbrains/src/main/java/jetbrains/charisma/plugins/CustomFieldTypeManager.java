/*
 * Registry of custom field types. setTypes stores the list and indexes it by each type's Java
 * class name, and getType looks a type up by that class name. When no type matches, getType throws
 * a localized IllegalArgumentException that lists the known names. findTypes matches on the
 * configured getName value instead. It scans the list held by the customTypesManager bean, not
 * this instance's list, and skips names that match nothing.
 */
package jetbrains.charisma.plugins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

public class CustomFieldTypeManager {
  protected static Log log = LogFactory.getLog(CustomFieldTypeManager.class);

  /**
   * Keyed by class name, not by getName. It is rebuilt by every setTypes call.
   */
  private Map<String, CustomFieldType> namesToTypes;
  private List<CustomFieldType> fieldTypes;

  public CustomFieldTypeManager() {
  }

  @NotNull
  public CustomFieldType getType(String name) {
    final CustomFieldType fieldType = MapSequence.fromMap(namesToTypes).get(name);
    if (fieldType == null) {
      // Known names are the class-name keys, joined with a separator taken from the localizer.
      String names = IterableUtils.join(SetSequence.fromSet(MapSequence.fromMap(namesToTypes).keySet()), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldTypeManager.", new Object[0]));
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldTypeManager.Can_t_find_custom_field_type_with_name_{0}_Known_names_are_{1}", new Object[]{name, names}));
    }
    if (fieldType == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/plugins/CustomFieldTypeManager", "getType"));
    }
    return fieldType;
  }

  public Set<CustomFieldType> findTypes(final Iterable<String> names) {
    // Returns a set, so a name listed twice contributes its type only once.
    final Set<CustomFieldType> requestedTypes = new HashSet<CustomFieldType>();
    // A null names argument yields an empty set.
    if (names != null) {
      for (final String t : names) {
        try {
          // The lookup goes through the customTypesManager bean rather than this instance. If
          // several types share a name, the first in that list wins.
          final CustomFieldType type = ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).findFirst(new IWhereFilter<CustomFieldType>() {
            public boolean accept(CustomFieldType it) {
              return nullSafeEquals(it.getName(), t);
            }
          });
          // Names with no matching type are skipped without a log entry.
          if (type != null) {
            SetSequence.fromSet(requestedTypes).addElement(type);
          }
        } catch (IllegalArgumentException e) {
          if (log.isWarnEnabled()) {
            log.warn("No types found with name " + t);
          }
        } catch (Throwable e) {
          if (log.isWarnEnabled()) {
            log.warn("No types found with name " + t, e);
          }
        }
      }
    }
    return requestedTypes;
  }

  public List<CustomFieldType> getTypes() {
    return fieldTypes;
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    // Two nulls are equal, and a null never equals a non-null value.
    return a != null ? a.equals(b) : a == b;
  }

  public void setTypes(List<CustomFieldType> value) {
    // If two registered types share a class, the later one overwrites the earlier in the index.
    // Only that later one is reachable through getType, though both stay in getTypes.
    fieldTypes = value;
    namesToTypes = MapSequence.fromMap(new HashMap<String, CustomFieldType>());
    ListSequence.fromList(value).visitAll(new IVisitor<CustomFieldType>() {
      public void visit(CustomFieldType it) {
        MapSequence.fromMap(namesToTypes).put(it.getClass().getName(), it);
      }
    });
  }
}
