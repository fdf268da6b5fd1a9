package jetbrains.mps.webr.runtime.staticHtml;

/**
 * A fixed piece of text, returned as stored whatever nested text is passed.
 */
class TextElement implements HtmlElement {
  private String text;

  TextElement(String text) {
    this.text = text;
  }

  public String getText(String nested) {
    return text;
  }
}
