/*
 * Collects a Lexer's output as a list of Word values. Tokens and punctuation keep their text,
 * every space run gets Lexer.SPACE as its text, and eol is ignored. Each static method uses a
 * fresh Tokenizer and returns its list.
 */
package jetbrains.mps.parser.runtime.lexer;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public class Tokenizer implements LexerListener {
  private List<Word> result = ListSequence.fromList(new ArrayList<Word>());

  private Tokenizer() {
  }

  public void token(String token, int startOffset, int endOffset) {
    ListSequence.fromList(result).addElement(new Word(Word.Type.TOKEN, token, startOffset, endOffset));
  }

  public void space(int startOffset, int endOffset) {
    ListSequence.fromList(result).addElement(new Word(Word.Type.SPACE, Lexer.SPACE, startOffset, endOffset));
  }

  public void punctuation(String token, int startOffset, int endOffset) {
    ListSequence.fromList(result).addElement(new Word(Word.Type.PUNCTUATION, token, startOffset, endOffset));
  }

  public void eol(int pos) {

  }

  /**
   * Always trims; newlines still split as punctuation, because lineBreakAsSpace stays false.
   */
  public static List<Word> toWordsIgnorePunctuation(String s) {
    Tokenizer tokenizer = new Tokenizer();
    Lexer l = new Lexer(s == null ? null : s.trim(), tokenizer);
    l.parseIgnorePunctuation();
    return tokenizer.result;
  }

  public static List<Word> toWords(String s) {
    return toWords(s, false, false);
  }

  /**
   * With trim set, offsets refer to the trimmed string. For "a, b" the result is TOKEN "a" 0..1,
   * PUNCTUATION "," 1..2, SPACE 2..3, and TOKEN "b" 3..4.
   */
  public static List<Word> toWords(String s, boolean trim, boolean lineBreakAsSpace) {
    Tokenizer tokenizer = new Tokenizer();
    Lexer l = new Lexer(trim ? s == null ? null : s.trim() : s, tokenizer);
    l.setLineBreakAsSpace(lineBreakAsSpace);
    l.parse();
    return tokenizer.result;
  }
}
