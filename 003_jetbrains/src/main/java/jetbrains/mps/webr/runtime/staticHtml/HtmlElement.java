/*
 * One piece of a scanned template, rendered with the nested text supplied at output time.
 */
package jetbrains.mps.webr.runtime.staticHtml;

/*package*/ interface HtmlElement {
  String getText(String nested);
}
