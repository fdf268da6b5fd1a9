/*
 * Keeps an id-keyed map of filter parameters in the session field "filterParams": setFilters
 * stores it, reset clears it to null, and getFilterParam looks one up.
 */
package jetbrains.charisma.smartui.filter;

import java.util.Map;

import jetbrains.mps.internal.collections.runtime.MapSequence;

import webr.framework.controller.BaseApplication;

public class FilterService {
  private FilterService() {
  }

  public static void reset() {
    BaseApplication.setSessionField("filterParams", null, false);
  }

  public static void setFilters(Map<String, FilterParam> params) {
    BaseApplication.setSessionField("filterParams", params, false);

  }

  public static FilterParam getFilterParam(String id) {
    // With no map stored, for example after reset, the lookup returns null instead of reading a
    // missing map.
    if ((Map<String, FilterParam>) BaseApplication.getSessionField("filterParams", false) == null)
      return null;
    return MapSequence.fromMap((Map<String, FilterParam>) BaseApplication.getSessionField("filterParams", false)).get(id);
  }
}
