/*
 * Records a request's parameter names in sorted order so callers can ask whether an exact name, or
 * any name starting with a prefix, was sent.
 */
package webr.framework.textBuilder;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import jetbrains.exodus.util.StringInterner;

public class PopulateParameters {
  private final SortedMap<String, String> myRequestParameters = new TreeMap<String, String>();

  public PopulateParameters(HttpServletRequest request) {
    for (Object o : request.getParameterMap().keySet()) {
      String name = (String)o;
      name = StringInterner.intern(name);
      myRequestParameters.put(name, name);
    }
  }

  public boolean hasParameter(String exactParameterName) {
    return myRequestParameters.containsKey(exactParameterName);
  }

  public boolean hasParameters(String parameterNamePrefix) {
    // Appending U+FFFF gives an upper bound, so subMap covers the names that begin with the
    // prefix; for example, prefix "a." matches "a.x" but not "b".
    String toKey = parameterNamePrefix + '\uFFFF';
    return !myRequestParameters.subMap(parameterNamePrefix, toKey).isEmpty();
  }
}
