/*
 * Word holds one piece of text with an optional Type and a start and end offset. Its static
 * helpers rebuild text from a list of words by joining their strings, and can cut the last word at
 * a character count. They also sum word lengths over an index range and map a word index to a text
 * offset. The helpers read the list by index, so indices that no check covers fail on the list
 * access itself.
 */
package jetbrains.mps.parser.runtime.lexer;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import org.apache.commons.lang.StringUtils;

/**
 * Represents one word (token) in text, with its optional type and its offsets.
 * toString() returns the word itself.
 * Instances of Word are immutable.
 */
public class Word {

    public enum Type {
        SPACE,
        PUNCTUATION,
        TOKEN
    }

    /**
     * Stays null when the one-argument or three-argument constructor is used; the one-argument
     * constructor also leaves both offsets at 0.
     */
    private Type type;
    private String word;
    private int startOffset;
    private int endOffset;

    /**
     * Construct a Word without type and offsets.
     *
     * @param word  String
     */
    public Word(String word) {
        this.word = word;
    }

    public Word(String word, int startOffset, int endOffset) {
        this.word = word;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    /**
     * Construct a Word.
     *
     * @param type  kind of the word
     * @param word  String
     */
    public Word(Type type, String word, int startOffset, int endOffset) {
        this(word, startOffset, endOffset);
        this.type = type;
    }

    public String getWord() {
        return word;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return word;
    }

    /**
     * Both ends are inclusive, so a word spanning 3..7 reports true for position 3 and for
     * position 7.
     */
    public boolean containsPosition(final int position) {
        return startOffset <= position && position <= endOffset;
    }

    public static String toString(List<Word> words, int startIndex) {
        // Uses the last list index as endIndex. For an empty list that index is -1, so a
        // startIndex of 0 hits the startIndex > endIndex check and gives "".
        return toString(words, startIndex, ListSequence.fromList(words).count() - 1);
    }

    public static String toString(List<Word> words, int startIndex, int endIndex) {
        if (words == null) {
            return "";
        }
        if (startIndex > endIndex) {
            return "";
        }
        // Only endIndex is checked against the list; a negative startIndex is not rejected here.
        if (endIndex < 0 || ListSequence.fromList(words).count() <= endIndex) {
            return "";
        }
        // The cut point is the last word's span length (end offset minus start offset). For
        // example, "abc" at 10..13 gives 3, so the whole last word is kept.
        return toString(words, startIndex, endIndex, ListSequence.fromList(words).getElement(endIndex).getEndOffset() - ListSequence.fromList(words).getElement(endIndex).getStartOffset());
    }

    public static String toString(List<Word> words, int startIndex, int endIndex, int endOffset) {
        if (words == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Words before endIndex are appended whole, and only the word at endIndex is cut to its
        // first endOffset characters.
        for (int i = startIndex; i < endIndex; i++) {
            sb.append(ListSequence.fromList(words).getElement(i).getWord());
        }
        sb.append(StringUtils.substring(ListSequence.fromList(words).getElement(endIndex).getWord(), 0, endOffset));
        return sb.toString();
    }

    public static String[] toStrings(List<Word> words, int startToken, int endToken) {
        if (words == null) {
            return null;
        }
        // Both bounds are inclusive, so tokens 2..4 give an array of three strings.
        String[] res = new String[endToken - startToken + 1];
        for (int i = startToken; i <= endToken; i++) {
            res[i - startToken] = ListSequence.fromList(words).getElement(i).getWord();
        }
        return res;
    }

    public static void append(StringBuilder sb, List<Word> words, int startIndex, int endIndex, int endOffset) {
        if (words == null) {
            return;
        }
        for (int i = startIndex; i < endIndex; i++) {
            sb.append(ListSequence.fromList(words).getElement(i).getWord());
        }
        // A negative endOffset means the word at endIndex is appended whole instead of being cut.
        if (endOffset >= 0) {
            sb.append(StringUtils.substring(ListSequence.fromList(words).getElement(endIndex).getWord(), 0, endOffset));
        } else {
            sb.append(ListSequence.fromList(words).getElement(endIndex).getWord());
        }
    }

    public static int length(List<Word> words, int start, int end) {
        if (words == null) {
            return 0;
        }
        int len = 0;
        // Adds the lengths of words start..end inclusive and stops at the first index outside the
        // list. A negative start therefore yields 0 at once.
        while (start <= end && start >= 0 && start < ListSequence.fromList(words).count()) {
            len += ListSequence.fromList(words).getElement(start).getWord().length();
            start++;
        }
        return len;
    }

    public static int getStartOffset(List<Word> words, int wordIndex) {
        if (ListSequence.fromList(words).isEmpty()) {
            return 0;
        }
        // An index past the last word maps to the last word's end offset, the position just after
        // the text.
        if (wordIndex >= ListSequence.fromList(words).count()) {
            return ListSequence.fromList(words).getElement(ListSequence.fromList(words).count() - 1).getEndOffset();
        }
        return ListSequence.fromList(words).getElement(wordIndex).getStartOffset();
    }
}
