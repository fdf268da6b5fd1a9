/*
 * Presents one character as a one-element CharIterable; the forward and reverse iterators are
 * identical.
 */
package jetbrains.mps.parser.runtime.lexer;

public class SingletonCharIterable implements CharIterable {
  private char c;

  public SingletonCharIterable() {
    this((char)-1);
  }

  public SingletonCharIterable(char c) {
    this.c = c;
  }

  public void setChar(char c) {
    this.c = c;
  }

  @Override
  public CharIterator iterator() {
    return new Iterator();
  }

  @Override
  public CharIterator reverseIterator() {
    return new Iterator();
  }

  public class Iterator implements CharIterator {
    private boolean used = false;

    @Override
    public char next() {
      // Reads c at the first next call, so a setChar before that changes what is returned; a
      // second call throws.
      if (!used) {
        used = true;
        return SingletonCharIterable.this.c;
      }
      throw new StringIndexOutOfBoundsException(1);
    }

    @Override
    public boolean hasNext() {
      return !used;
    }
  }
}
