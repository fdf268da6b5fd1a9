/*
 * Concatenates the content of the configured Header list in list order, skipping null content.
 * With no list set, the result is an empty string.
 */
package jetbrains.charisma.plugins;

import java.util.List;

/**
 * Holds the page header parts set through setHeaders; the content is theirs joined in order.
 */
public class Headers {
  /**
   * Null until setHeaders is called; getHeaders returns it as stored.
   */
  private List<Header> myHeaders;

  public Headers() {
  }

  public String getContent() {
    StringBuilder sb = new StringBuilder();
    if (myHeaders != null) {
      for (Header header : myHeaders) {
        String content = header.getContent();
        if (content != null) {
          sb.append(content);
        }
      }
    }
    return sb.toString();
  }

  public List<Header> getHeaders() {
    return myHeaders;
  }

  public void setHeaders(List<Header> value) {
    myHeaders = value;
  }
}
