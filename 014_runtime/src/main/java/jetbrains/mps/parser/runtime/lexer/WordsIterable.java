/*
 * Presents a slice of a word list as a stream of characters. The slice runs from a character
 * offset in the start word to an offset in the stop word, and the constructor clamps both indices
 * and both offsets. iterator walks the characters forward and reverseIterator walks them backward;
 * each uses its normalize step to cross word boundaries and skip empty words. toString builds the
 * same slice as one string, and both iterators read the list through words.get on every step.
 */
package jetbrains.mps.parser.runtime.lexer;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import org.apache.commons.lang.StringUtils;

public class WordsIterable implements CharIterable {
    private final List<Word> words;
    private final int startToken;
    private final int stopToken;
    /**
     * An exclusive end inside the stop word, whereas offsetInStartToken is the inclusive first
     * character inside the start word.
     */
    private final int offsetInStopToken;
    private final int offsetInStartToken;

    public WordsIterable(List<Word> words, int startToken, int stopToken) {
        // The -1 offset falls back to the full length of the stop word.
        this(words, startToken, stopToken, -1);
    }

    public WordsIterable(List<Word> words, int startToken, int stopToken, int offsetInStopToken) {
        // The -1 start offset falls back to 0, the first character of the start word.
        this(words, startToken, -1, stopToken, offsetInStopToken);
    }

    public WordsIterable(List<Word> words, int startToken, int offsetInStartToken, int stopToken, int offsetInStopToken) {
        this.words = words;
        // Indices are clamped so that start is at least 0 and stop is at most the last index; an
        // empty list gives a stopToken of -1.
        this.startToken = Math.max(0, startToken);
        this.stopToken = Math.min(ListSequence.fromList(words).count()-1, stopToken);

        if (ListSequence.fromList(words).isNotEmpty()) {
            // An out-of-range start offset becomes 0. An offset equal to the word length is kept,
            // which starts the slice just past that word.
            if (offsetInStartToken < 0 || offsetInStartToken > words.get(this.startToken).getWord().length()) {
                this.offsetInStartToken = 0;
            } else
                this.offsetInStartToken = offsetInStartToken;


            // An out-of-range stop offset selects the whole stop word; for example, "abc" with
            // offset 7 becomes 3.
            if (offsetInStopToken < 0 || offsetInStopToken > words.get(this.stopToken).getWord().length()) {
                this.offsetInStopToken = words.get(this.stopToken).getWord().length();
            } else {
                this.offsetInStopToken = offsetInStopToken;
            }
        } else {
            this.offsetInStartToken = 0;
            this.offsetInStopToken = 0;
        }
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
        StringBuilder builder = new StringBuilder();
        for (int token = startToken; token <= stopToken; token++) {
            String word = words.get(token).getWord();
            // Drops the head of the first word and the tail of the last word; the words in between
            // are appended whole.
            if(token == startToken) word = StringUtils.substring(word, offsetInStartToken);
            if(token == stopToken) word = StringUtils.substring(word, 0, offsetInStopToken);
            builder.append(word);
        }
        return builder.toString();
    }

    private class Iterator implements CharIterator {
        private int token;
        private int nextOffset;

        public Iterator() {
            this.token = startToken;
            nextOffset = offsetInStartToken;
            // If the start offset already sits at the end of its word, or the words are empty,
            // this moves forward until it reaches a real character or passes stopToken.
            normalize();
        }

        @Override
        public char next() {
            char c = words.get(token).getWord().charAt(nextOffset);
            nextOffset++;
            normalize();
            return c;
        }

        @Override
        public boolean hasNext() {
            // The stop position is exclusive: in the stop word only offsets below
            // offsetInStopToken are still returned.
            return token < stopToken || (token == stopToken && nextOffset < offsetInStopToken);
        }

        private void normalize() {
            List<Word> w = words;
            // Moving to the next word resets the offset to 0. The token <= stopToken test is
            // checked first, so no word past stopToken is ever read.
            while (token <= stopToken && nextOffset >= w.get(token).getWord().length()) {
                nextOffset = 0;
                token++;
            }
        }
    }

    private class ReverseIterator implements CharIterator {
        private int token;
        private int nextOffset;
        public ReverseIterator() {
            token = stopToken;
            // Starts on the last included character, one before the exclusive stop offset.
            nextOffset = offsetInStopToken-1;
            normalize();
        }

        @Override
        public char next() {
            char c = words.get(token).getWord().charAt(nextOffset);
            nextOffset--;
            normalize();
            return c;
        }

        @Override
        public boolean hasNext() {
            // The lower bound is inclusive: offsets down to offsetInStartToken in the start word
            // are still returned.
            return token > startToken
                  || (token == startToken && nextOffset >= offsetInStartToken);
        }

        private void normalize() {
            List<Word> w = words;
            // Steps back to the last character of the previous word. An empty word yields -1, so
            // the loop steps again; below startToken the offset stays negative and hasNext returns
            // false.
            while (token >= startToken && nextOffset < 0) {
                token--;
                if(token >= startToken) nextOffset = w.get(token).getWord().length()-1;
            }
        }
    }
}
