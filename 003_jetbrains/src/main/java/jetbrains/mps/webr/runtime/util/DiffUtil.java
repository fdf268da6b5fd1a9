/*
 * Builds an HTML diff of two texts. Null inputs count as empty, the raw diff gets a semantic
 * cleanup, and each inserted, deleted or equal run is marked with the given CSS class and inline
 * style.
 */
package jetbrains.mps.webr.runtime.util;

import java.util.LinkedList;

import name.fraser.neil.plaintext.Differ;

/**
 * Generate diff html with css class marks
 */
public class DiffUtil {

    @Deprecated
    public static String toHtmlDiff(String oldText, String newText, String insClass, String delClass, String eqClass) {
        // Same result with no inline styles.
        return toHtmlDiff(oldText, newText, insClass, delClass, eqClass, null, null, null);
    }

    public static String toHtmlDiff(String oldText, String newText, String insClass, String delClass, String eqClass, String insStyle, String delStyle, String eqStyle) {
        Differ differ = new Differ();
        oldText = oldText != null ? oldText : "";
        newText = newText != null ? newText : "";
        LinkedList<Differ.Diff> diffs = differ.diffMain(oldText, newText);
        differ.diffCleanupSemantic(diffs);
        return differ.diffPrettyHtml(diffs, Differ.ShowParagraphSign.IN_EMPTY_LINES, insClass, delClass, eqClass, insStyle, delStyle, eqStyle);
    }
}
