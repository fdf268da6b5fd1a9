/*
 * Converts FilterParam values to and from strings: toString yields the param's id, and fromString
 * looks a param up by the id found after the last underscore.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.mps.webr.runtime.converter.FixedClassConverter;

public class Jetbrains_charisma_smartui_filter_FilterParamConverter extends FixedClassConverter {

  public Jetbrains_charisma_smartui_filter_FilterParamConverter() {
    super(FilterParam.class);
  }

  public String toString(Object obj) {
    return doToString((FilterParam)obj);
  }

  private String doToString(FilterParam obj) {
    return obj.getId();

  }

  public Object fromString(String typeId, String objectAsString) {
    if ("".equals(objectAsString)) objectAsString = null;
    if (objectAsString == null) return null;
    
    // With no underscore, lastIndexOf returns -1, so the whole string becomes the id; "x_y_7"
    // gives "7".
    String id = objectAsString.substring(objectAsString.lastIndexOf("_") + 1);
    return FilterService.getFilterParam(id);
  }
  
}
