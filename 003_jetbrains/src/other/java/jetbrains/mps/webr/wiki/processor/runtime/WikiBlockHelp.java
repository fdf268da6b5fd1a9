/*
 * Holder for one wiki help entry, with a title, a sample and a toEscape flag, all set once in the
 * constructor.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

public class WikiBlockHelp {
  public final String text;
  public final String sample;
  public final boolean toEscape;

  public WikiBlockHelp(String text, String sample, boolean toEscape) {
    this.text = text;
    this.sample = sample;
    this.toEscape = toEscape;
  }
}
