/*
 * Holds one help entry: a function for its label, a function for its sample, and a flag, all final
 * and set once by the constructor.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class WikiBlockHelp {
  public final _FunctionTypes._return_P0_E0<? extends String> text;
  public final _FunctionTypes._return_P0_E0<? extends String> sample;
  public final boolean toEscape;

  public WikiBlockHelp(
      _FunctionTypes._return_P0_E0<? extends String> text,
      _FunctionTypes._return_P0_E0<? extends String> sample,
      boolean toEscape) {

    this.text = text;
    this.sample = sample;
    this.toEscape = toEscape;
  }
}
