package jetbrains.mps.webr.runtime.staticHtml;

/**
 * Renders as whatever nested text the template is given.
 */
class IncludeNestedElement implements HtmlElement {
  /*package*/ static String NESTED = "nested";

  public String getText(String nested) {
    return nested;
  }
}
