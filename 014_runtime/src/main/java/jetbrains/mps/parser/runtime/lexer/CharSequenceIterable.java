/*
 * Exposes a CharSequence as a CharIterable without copying it; each iterator keeps its own index
 * and reads through charAt.
 */
package jetbrains.mps.parser.runtime.lexer;

import org.jetbrains.annotations.NotNull;

public class CharSequenceIterable implements CharIterable {
  private final CharSequence sequence;
  
  public CharSequenceIterable(@NotNull CharSequence charSequence) {
    this.sequence = charSequence;
  }

  @Override
  public CharIterator iterator() {
    return new Iterator();
  }

  @Override
  public CharIterator reverseIterator() {
    return new ReverseIterator();
  }

  @Override
  public String toString() {
    return new StringBuilder(sequence).toString();
  }

  private class Iterator implements CharIterator {
    private int nextPosition = 0;
    public Iterator() {
    }

    @Override
    public char next() {
      // Post-increment returns the character at the index, then advances; hasNext rereads the
      // length on every call.
      return sequence.charAt(nextPosition++);
    }

    @Override
    public boolean hasNext() {
      return nextPosition < sequence.length();
    }
  }

  private class ReverseIterator implements CharIterator {
    private int nextPosition;

    /**
     * The start index is fixed at creation; an empty sequence gives -1, so hasNext is false at
     * once.
     */
    public ReverseIterator() {
      nextPosition = sequence.length() - 1;
    }

    @Override
    public char next() {
      return sequence.charAt(nextPosition--);
    }

    @Override
    public boolean hasNext() {
      return nextPosition >= 0;
    }
  }
}
