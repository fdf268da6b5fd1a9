/*
 * Character source that can be walked forwards or backwards, returning a fresh iterator on each
 * call; EMPTY yields nothing and prints as an empty string.
 */
package jetbrains.mps.parser.runtime.lexer;

public interface CharIterable {
  CharIterable EMPTY = new CharIterable() {
    @Override
    public CharIterator iterator() {
      return CharIterator.EMPTY;
    }

    @Override
    public CharIterator reverseIterator() {
      return CharIterator.EMPTY;
    }

    @Override
    public String toString() {
      return "";
    }
  };
  CharIterator iterator();
  CharIterator reverseIterator();

  @Override
  String toString();
}
