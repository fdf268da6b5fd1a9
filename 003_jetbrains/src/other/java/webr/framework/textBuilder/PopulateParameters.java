/*
 * Copies the request's parameter names, interned, into a sorted map so callers can test for an
 * exact name or for any name with a given prefix.
 */
package webr.framework.textBuilder;

import com.jetbrains.teamsys.core.util.StringInterner;

import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class PopulateParameters {
  private final SortedMap<String, String> myRequestParameters = new TreeMap<String, String>();

  public PopulateParameters(HttpServletRequest request) {
    for (Object o: request.getParameterMap().keySet()) {
      String key = StringInterner.intern((String)o);
      myRequestParameters.put(key, key);
    }
  }

  public boolean hasParameter(String exactParameterName) {
    return myRequestParameters.containsKey(exactParameterName);
  }

  public boolean hasParameters(String parameterNamePrefix) {
    // The keys from the prefix up to the prefix plus U+FFFF are the ones that start with it:
    // "event_save" falls in the range for "event_".
    String toKey = parameterNamePrefix + Character.MAX_VALUE;
    return !myRequestParameters.subMap(parameterNamePrefix, toKey).isEmpty();
  }
}
