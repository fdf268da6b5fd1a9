/*
 * Receives a Lexer's tokens, spaces and punctuation with their offsets, then the end position.
 */
package jetbrains.mps.parser.runtime.lexer;

public interface LexerListener {
  void token(String text, int start, int end);
  void space(int start, int end);
  void punctuation(String text, int start, int end);
  void eol(int pos);
}
