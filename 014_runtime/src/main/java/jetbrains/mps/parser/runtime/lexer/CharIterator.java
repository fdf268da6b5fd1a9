/*
 * One-way character cursor; calling next on EMPTY throws StringIndexOutOfBoundsException.
 */
package jetbrains.mps.parser.runtime.lexer;

public interface CharIterator {
  CharIterator EMPTY = new CharIterator() {
    @Override
    public boolean hasNext() {
      return false;
    }

    @Override
    public char next() {
      throw new StringIndexOutOfBoundsException(0);
    }
  };

  boolean hasNext();
  char next();
}
