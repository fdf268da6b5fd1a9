/*
 * One-shot parser bound to a single query string and its listener.
 */
package jetbrains.mps.webr.runtime.filter;

/**
 * Splits a query string such as "a=1&b=&c" into its parameters ("c" gets the value "") and hands
 * them, undecoded, to the listener.
 */
public class QueryParametersParser {
  private final String queryString;
  private final QueryParameterListener listener;

  public QueryParametersParser(String queryString, QueryParameterListener listener) {
    this.queryString = queryString;
    this.listener = listener;
  }

  public void parse() {
    for (String pair : queryString.split("&")) {
      // Empty pairs, as in "a=1&&b=2" or after a trailing '&', are skipped.
      if (pair.length() == 0) {
        continue;
      }
      // Only the first '=' splits the pair, so "x=a=b" gives key "x" and value "a=b".
      int eq = pair.indexOf('=');
      listener.parameter(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
    }
  }
}
