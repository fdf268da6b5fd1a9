/*
 * Wraps a servlet request so that this class itself decodes query-string parameters as UTF-8. The
 * constructor sets the encoding and parses the query string, handing this object to a
 * QueryParametersParser as the listener; its parameter method collects each key and value into a
 * list per key. The lookup methods prefer these parsed values and fall back to the wrapped request
 * for other keys. getRequestURI cuts any ';' suffix from the path.
 */
package jetbrains.mps.webr.runtime.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class CharismaHttpServletRequestWrapper extends HttpServletRequestWrapper implements QueryParameterListener {
  private Map<String, List<String>> parameters;
  private Map<String, String[]> fixedParameters;
  private String uri;


  public CharismaHttpServletRequestWrapper(HttpServletRequest request) {
    super(request);
    try {
      // The encoding must be set before parsing, because parameter() decodes with
      // getCharacterEncoding().
      setCharacterEncoding("UTF-8");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    parseParameters();
  }

  @Override
  public String getParameter(String key) {
    if (MapSequence.fromMap(parameters).containsKey(key)) {
      // With repeated keys the first value wins; a=1&a=2 gives "1".
      return ListSequence.fromList(MapSequence.fromMap(parameters).get(key)).first();
    }
    return super.getParameter(key);
  }

  public Enumeration getParameterNames() {
    // The merged map is built once and cached: container values go in first, then parsed values
    // overwrite any keys they share, and changes made after that are not seen.
    if (fixedParameters == null) {
      fixedParameters = MapSequence.fromMap(new HashMap<String, String[]>());
      MapSequence.fromMap(fixedParameters).putAll(super.getParameterMap());
      for (String key : SetSequence.fromSet(MapSequence.fromMap(parameters).keySet())) {
        MapSequence.fromMap(fixedParameters).put(key, ListSequence.fromList(MapSequence.fromMap(parameters).get(key)).toGenericArray(String.class));
      }
    }
    return Collections.enumeration(MapSequence.fromMap(fixedParameters).keySet());
  }

  @Override
  public Map getParameterMap() {
    // This shares the cache with getParameterNames, so whichever method is called first builds it.
    if (fixedParameters == null) {
      fixedParameters = MapSequence.fromMap(new HashMap<String, String[]>());
      MapSequence.fromMap(fixedParameters).putAll(super.getParameterMap());
      for (String key : SetSequence.fromSet(MapSequence.fromMap(parameters).keySet())) {
        MapSequence.fromMap(fixedParameters).put(key, ListSequence.fromList(MapSequence.fromMap(parameters).get(key)).toGenericArray(String.class));
      }
    }
    return fixedParameters;
  }

  @Override
  public String[] getParameterValues(String key) {
    if (MapSequence.fromMap(parameters).containsKey(key)) {
      return (String[]) ListSequence.fromList(MapSequence.fromMap(parameters).get(key)).toGenericArray(String.class);
    }
    return super.getParameterValues(key);
  }

  private void parseParameters() {
    String queryString = getQueryString();
    if (queryString == null) {
      return;
    }
    QueryParametersParser parametersParser = new QueryParametersParser(queryString, this);
    parametersParser.parse();
  }

  @Override
  public void parameter(String key, String value) {
    if (key == null) {
      return;
    }
    try {
      try {
        // A key that fails to decode drops the whole pair, while a bad value such as "%zz" is kept
        // as an empty string.
        key = URLDecoder.decode(key, getCharacterEncoding());
      } catch (IllegalArgumentException ex) {
        return;
      }
      try {
        value = URLDecoder.decode(value, getCharacterEncoding());
      } catch (IllegalArgumentException ex) {
        value = "";
      }
    } catch (UnsupportedEncodingException exception) {
      // Cannot happen since encoding is being recovered from request
      throw new RuntimeException();
    }
    if (parameters == null) {
      parameters = MapSequence.fromMap(new HashMap<String, List<String>>());
    }
    if (!(MapSequence.fromMap(parameters).containsKey(key))) {
      MapSequence.fromMap(parameters).put(key, ListSequence.fromList(new ArrayList<String>()));
    }
    // Values accumulate in arrival order, so duplicates are kept.
    ListSequence.fromList(MapSequence.fromMap(parameters).get(key)).addElement(value);
  }

  @Override
  public String getRequestURI() {
    if (uri == null) {
      String uri = super.getRequestURI();
      // Everything from the first ';' is cut, so "/app/page;jsessionid=x" becomes "/app/page", and
      // the result is cached in the field.
      int index = uri.indexOf(";");
      this.uri = index < 0 ? uri : uri.substring(0, index);
    }
    return uri;
  }
}
