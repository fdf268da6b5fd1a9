/*
 * Fixed set of text MIME types, each pairing a "type/subtype" presentation string with a file
 * extension; TEXT_CSS gives "text/css" and "css".
 */
package jetbrains.mps.webr.runtime.requestProcessor;

public enum MimeType {
  TEXT_PLAIN("text", "plain", "txt"),
  TEXT_XML("text", "xml", "xml"),
  TEXT_HTML("text", "html", "html"),
  TEXT_CSS("text", "css", "css"),
  TEXT_JAVASCRIPT("text", "javascript", "js")
  ;

  private String primaryType;
  private String subType;
  private String presentation;
  private String extension;

  private MimeType(String primaryType, String subType, String extension) {
    this.primaryType = primaryType;
    this.subType = subType;
    // Built once in the constructor, so getPresentation does no concatenation.
    this.presentation = primaryType + "/" + subType;
    this.extension = extension;
  }

  public String getPresentation() {
    return presentation;
  }

  public String getExtension() {
    return extension;
  }
  
}
