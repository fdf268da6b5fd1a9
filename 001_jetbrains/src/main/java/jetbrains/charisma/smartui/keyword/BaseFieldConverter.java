/*
 * Converts keyword fields to and from strings. Predefined fields become "pf:" plus their
 * presentation, and categorized custom fields become "cf:" plus the record id of their prototype.
 * Parsing reverses this, finding custom fields through the prefixTrees keyword lookup. Other field
 * types serialize to "", and "" or null parse to null.
 */
package jetbrains.charisma.smartui.keyword;

import org.apache.commons.lang.StringUtils;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.converter.TypeConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.record.RecordManager;

public class BaseFieldConverter implements TypeConverter {
  /**
   * Loads the named class with the context class loader. Any failure, such as an unknown name,
   * gives false.
   */
  public boolean accepts(String typeName) {
    try {
      Class<?> clazz = Class.forName(typeName, true, Thread.currentThread().getContextClassLoader());
      return BaseField.class.isAssignableFrom(clazz);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Field types other than these two give "".
   */
  public String toString(Object value) {
    String s = "";
    if (value instanceof PredefinedField) {
      s = "pf:" + ((PredefinedField) value).getPresentation();
    } else if (value instanceof CategorizedCustomField) {
      s = "cf:" + ((RecordManager) ServiceLocator.getBean("recordManager")).toIdString(((CategorizedCustomField) value).getCustomFieldPrototype());
    }
    return s;
  }

  public Object fromString(String typeName, String valueAsString) {
    // Empty input is treated like null.
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    if (valueAsString == null) {
      return null;
    }

    BaseField baseField = null;
    if (valueAsString.startsWith("pf:")) {
      // Drops the three-character prefix, so "pf:X" is matched by presentation "X".
      final String id = StringUtils.substring(valueAsString, 3);
      baseField = Sequence.fromIterable(PredefinedField.values()).<PredefinedField>where(new IWhereFilter<PredefinedField>() {
        public boolean accept(PredefinedField it) {
          return nullSafeEquals(it.getPresentation(), id);
        }
      }).first();
    } else if (valueAsString.startsWith("cf:")) {
      // Resolves the id to a record cast to CustomFieldPrototype. If it does not resolve,
      // baseField stays null.
      final Entity customFieldPrototype = DnqUtils.cast(((RecordManager) ServiceLocator.getBean("recordManager")).toRecord(StringUtils.substring(valueAsString, 3)), "CustomFieldPrototype");
      if (!(EntityOperations.equals(customFieldPrototype, null))) {
        // The field is taken from the keyword node for this prototype. If no node exists, null is
        // returned.
        CustomFieldNode node = CustomFieldNode.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), customFieldPrototype);
        if (node != null) {
          baseField = node.getField();
        }
      }
    }
    // An unrecognized prefix also gives null.
    return baseField;
  }

  /**
   * Two nulls are equal, and a null never equals a non-null.
   */
  private static boolean nullSafeEquals(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
