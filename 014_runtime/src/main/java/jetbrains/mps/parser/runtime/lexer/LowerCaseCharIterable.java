/*
 * Lowercases each character with Character.toLowerCase as it is read, in either direction;
 * toString lowercases the source's whole text instead.
 */
package jetbrains.mps.parser.runtime.lexer;

public class LowerCaseCharIterable implements CharIterable {
  private CharIterable source;

  public LowerCaseCharIterable(CharIterable source) {
    this.source = source;
  }

  @Override
  public CharIterator iterator() {
    return new Iterator(source.iterator());
  }

  @Override
  public CharIterator reverseIterator() {
    // Reverse iteration wraps the source's reverse iterator in the same lowercasing wrapper.
    return new Iterator(source.reverseIterator());
  }

  @Override
  public String toString() {
    return source.toString().toLowerCase();
  }

  private static class Iterator implements CharIterator {
    private CharIterator source;
    public Iterator(CharIterator source) {
      this.source = source;
    }

    @Override
    public char next() {
      return Character.toLowerCase(source.next());
    }

    @Override
    public boolean hasNext() {
      return source.hasNext();
    }
  }

}
