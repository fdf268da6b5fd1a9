/*
 * Leaf node over a run of lexer words: the constructors set the word list, the starting token
 * index and the token count, either directly or from a parser Symbol's position and length.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.List;

import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;

public class TextNode extends LeafNode {
  public TextNode() {
  }

  public TextNode(List<Word> words, int position, int length) {
    setWords(words);
    setStartOffset(position);
    setLength(length);
  }

  public TextNode(List<Word> words, Symbol symbol) {
    setWords(words);
    setStartOffset(symbol.position);
    setLength(symbol.length);
  }

  @Override
  protected String toStringAppendName() {
    return "t";
  }
}
