/*
 * Reader wrapper that rewrites characters in place as they pass through, before tokenizing. Dots,
 * underscores and, when enabled, colons become spaces. A '#' right after a c, f or j that itself
 * followed a delimiter becomes 'Ъ'. State is kept across read calls, so a pattern split between
 * two buffers is still recognised.
 */
package jetbrains.exodus.textindex.analyzing;

import java.io.IOException;
import java.io.Reader;

import jetbrains.exodus.core.dataStructures.hash.IntHashSet;

import org.jetbrains.annotations.NotNull;

public final class ExtraDelimiterReader extends Reader {

    public static final char DOT = '.';
    public static final char UNDERLINE = '_';
    public static final char COLON = ':';
    public static final char SPACE = ' ';
    private static final char SHARP = '#';
    private static final char SHARP_REPLACEMENT = 'Ъ';

    private static final IntHashSet CFJ = new IntHashSet(6);

    @NotNull
    private final Reader input;
    private final boolean replaceColon;
    /**
     * Starts true so the first character of the input counts as following a delimiter.
     */
    private boolean lastIsDelimiter;
    private boolean lastIsCFJ;

    static {
        CFJ.add('c');
        CFJ.add('C');
        CFJ.add('f');
        CFJ.add('F');
        CFJ.add('j');
        CFJ.add('J');
    }

    ExtraDelimiterReader(@NotNull final Reader input, final boolean replaceColon) {
        this.input = input;
        this.replaceColon = replaceColon;
        lastIsDelimiter = true;
    }

    @Override
    public int read(final char[] cbuf, final int off, final int len) throws IOException {
        final int read = input.read(cbuf, off, len);
        for (int i = 0; i < read; ++i) {
            final char c = cbuf[off + i];
            if (c == DOT || c == UNDERLINE || (replaceColon && c == COLON)) {
                cbuf[off + i] = SPACE;
                lastIsCFJ = false;
                lastIsDelimiter = true;
            } else if (c == SHARP && lastIsCFJ) {
                cbuf[off + i] = SHARP_REPLACEMENT;
                lastIsCFJ = false;
                lastIsDelimiter = false;
            } else {
                // Example: in "c#" the c follows the start of input, so lastIsCFJ becomes true and
                // the '#' is replaced; in "abc#" the c follows b, lastIsCFJ stays false and the
                // '#' is kept.
                lastIsCFJ = (lastIsDelimiter && CFJ.contains(c));
                lastIsDelimiter = !Character.isLetterOrDigit(c);
            }
        }
        // At end of input read is -1, the loop does not run and -1 is passed straight through.
        return read;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
