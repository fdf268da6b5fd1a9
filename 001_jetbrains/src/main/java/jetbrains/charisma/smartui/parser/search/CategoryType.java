/*
 * Classifies a field by reference identity: PredefinedField.HAS and SORT_BY get their own kinds,
 * and every other field, including null, maps to SEARCH.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;

public enum CategoryType {
  HAS, SEARCH, SORT;

  public static CategoryType fromField(BaseField field) {
    if (field == PredefinedField.HAS) {
      return CategoryType.HAS;
    } else if (field == PredefinedField.SORT_BY) {
      return CategoryType.SORT;
    } else {
      return CategoryType.SEARCH;
    }
  }
}
