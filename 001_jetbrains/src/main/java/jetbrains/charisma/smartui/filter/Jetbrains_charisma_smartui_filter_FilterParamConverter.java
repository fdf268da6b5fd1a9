/*
 * Converts FilterParam objects to their id strings and back for the web framework. Parsing treats
 * null or empty text as null, keeps only the text after the last underscore, and looks it up
 * through FilterService.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_charisma_smartui_filter_FilterParamConverter extends FixedClassConverter {
  public Jetbrains_charisma_smartui_filter_FilterParamConverter() {
    super(FilterParam.class);
  }

  public String toString(Object value) {
    return doToString((FilterParam)value);
  }

  private String doToString(FilterParam value) {
    return value.getId();
  }

  public Object fromString(String typeName, String valueAsString) {
    if ("".equals(valueAsString)) {
      valueAsString = null;
    }
    if (valueAsString == null) {
      return null;
    }
    // For "abc_42" the id is "42"; with no underscore, lastIndexOf returns -1, so the whole string
    // is used.
    final String id = valueAsString.substring(valueAsString.lastIndexOf("_") + 1);
    return FilterService.getFilterParam(id);
  }

}
