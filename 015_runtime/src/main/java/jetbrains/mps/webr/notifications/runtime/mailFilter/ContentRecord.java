/*
 * Holds one message body in two forms, plain text and HTML. The HTML form can be turned into
 * well-formed, indented markup on demand.
 */
package jetbrains.mps.webr.notifications.runtime.mailFilter;

import java.io.IOException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyHtmlSerializer;
import org.htmlcleaner.TagNode;

public final class ContentRecord {
  private final String myPlainText;
  private final String myHtmlText;
  
  public ContentRecord(String plainText, String htmlText) {
    myPlainText = plainText;
    myHtmlText = htmlText;
  }
  
  public String getPlainText() {
    return myPlainText;
  }
  
  /*package*/ String getHtmlText() {
    return myHtmlText;
  }
  
  /**
   * Parses the stored HTML with HtmlCleaner, which repairs broken or misnested tags, then
   * serializes the tree using that cleaner's properties. Returns null when there is no HTML, and
   * rethrows a serializer IOException unchecked.
   */
  public String getPrettyHtml() {
    String result = null;
    if (myHtmlText != null) {
      HtmlCleaner htmlCleaner = new HtmlCleaner();
      CleanerProperties cleanerProperties = htmlCleaner.getProperties();
      TagNode rootTagNode = htmlCleaner.clean(myHtmlText);
      PrettyHtmlSerializer prettyHtmlSerializer = new PrettyHtmlSerializer(cleanerProperties);
      try {
        result = prettyHtmlSerializer.getAsString(rootTagNode);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return result;
  }
}
