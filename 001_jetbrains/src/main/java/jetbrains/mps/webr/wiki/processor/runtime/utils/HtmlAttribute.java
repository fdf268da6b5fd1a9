/*
 * Holds a key and a value and renders them as one escaped attribute for the HTML tags that a wiki
 * processor writes.
 */
package jetbrains.mps.webr.wiki.processor.runtime.utils;

/**
 * An attribute of an HTML tag; toString gives key="value" with the value's quotes and markup
 * characters escaped.
 */
public class HtmlAttribute {
  private final String key;
  private final String value;

  public HtmlAttribute(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    // Only the value is escaped; the key is written as given. The value must not be null, because
    // its length is read.
    StringBuilder sb = new StringBuilder(key).append("=\"");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Example: the value a"<b> becomes a&quot;&lt;b&gt;, so the output is
      // key="a&quot;&lt;b&gt;".
      switch (c) {
        case '"':
          sb.append("&quot;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.append('"').toString();
  }
}
