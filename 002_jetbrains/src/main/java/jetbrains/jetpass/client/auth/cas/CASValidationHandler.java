/*
 * Collects the result of a CAS serviceValidate XML response through SAX callbacks. Each start tag
 * clears the text buffer and characters appends to it. Each end tag reads the buffer: "user" sets
 * userId, and "authenticationFailure" sets the error message, prefixed with the code attribute
 * saved at its start tag. Run the parse first and then read the getters.
 */
package jetbrains.jetpass.client.auth.cas;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a CAS 2.0 serviceValidate response: the user of an authenticationSuccess, or the message of an
 * authenticationFailure.
 */
public class CASValidationHandler extends DefaultHandler {
  private final StringBuilder text = new StringBuilder();
  private String userId;
  private String errorMessage;
  private String errorCode;

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes) {
    // Clearing at every start tag means the buffer holds only the text since the last start tag,
    // which is the element's own text for leaf elements such as user.
    text.setLength(0);
    if ("authenticationFailure".equals(local(localName, qName))) {
      errorCode = attributes.getValue("code");
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    String name = local(localName, qName);
    if ("user".equals(name)) {
      userId = text.toString().trim();
    } else if ("authenticationFailure".equals(name)) {
      String message = text.toString().trim();
      // Example: code INVALID_TICKET with the text "not recognized" gives "INVALID_TICKET: not
      // recognized". With no code, only the trimmed text is kept.
      errorMessage = errorCode == null ? message : errorCode + ": " + message;
    }
  }

  /**
   * Uses localName when the parser reports one (namespace-aware parsing); otherwise it strips the
   * prefix from qName, so "cas:user" becomes "user".
   */
  private static String local(String localName, String qName) {
    if (localName != null && localName.length() > 0) {
      return localName;
    }
    int colon = qName.indexOf(':');
    return colon < 0 ? qName : qName.substring(colon + 1);
  }

  public String getUserId() {
    return userId;
  }

  public String getErrorMessage() {
    // Falls back to a fixed message when no authenticationFailure element was read.
    return errorMessage == null ? "CAS ticket is not valid" : errorMessage;
  }
}
