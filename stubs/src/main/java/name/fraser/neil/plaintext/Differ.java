// Stand-in for the plain-text diff library: computes the changes between two texts and renders
// them as HTML (insertions, deletions, unchanged runs).
package name.fraser.neil.plaintext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Differ {

  public enum Operation {
    DELETE, INSERT, EQUAL
  }

  /**
   * When an inserted or deleted line break is marked with a paragraph sign.
   */
  public enum ShowParagraphSign {
    NEVER, ALWAYS, IN_EMPTY_LINES
  }

  public static class Diff {
    public Operation operation;
    public String text;

    public Diff(Operation operation, String text) {
      this.operation = operation;
      this.text = text;
    }

    @Override
    public String toString() {
      return "Diff(" + operation + ",\"" + text + "\")";
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Diff && ((Diff) o).operation == operation && ((Diff) o).text.equals(text);
    }

    @Override
    public int hashCode() {
      return operation.hashCode() * 31 + text.hashCode();
    }
  }

  /**
   * The edits turning text1 into text2: runs of EQUAL, DELETE and INSERT in text order, a deletion
   * before the insertion that replaces it.
   */
  public LinkedList<Diff> diffMain(String text1, String text2) {
    LinkedList<Diff> diffs = new LinkedList<Diff>();
    int prefix = 0;
    int max = Math.min(text1.length(), text2.length());
    while (prefix < max && text1.charAt(prefix) == text2.charAt(prefix)) prefix++;
    int suffix = 0;
    while (suffix < max - prefix && text1.charAt(text1.length() - 1 - suffix) == text2.charAt(text2.length() - 1 - suffix)) suffix++;
    add(diffs, Operation.EQUAL, text1.substring(0, prefix));
    List<String> tokens1 = tokenize(text1.substring(prefix, text1.length() - suffix));
    List<String> tokens2 = tokenize(text2.substring(prefix, text2.length() - suffix));
    diffTokens(tokens1, tokens2, diffs);
    add(diffs, Operation.EQUAL, text1.substring(text1.length() - suffix));
    return diffs;
  }

  /**
   * Words (letters and digits) and single other characters, so changes align on word boundaries.
   */
  private static List<String> tokenize(String text) {
    List<String> tokens = new ArrayList<String>();
    int i = 0;
    while (i < text.length()) {
      int j = i + 1;
      if (Character.isLetterOrDigit(text.charAt(i))) {
        while (j < text.length() && Character.isLetterOrDigit(text.charAt(j))) j++;
      }
      tokens.add(text.substring(i, j));
      i = j;
    }
    return tokens;
  }

  /**
   * Myers' O(ND) shortest edit script over token sequences.
   */
  private static void diffTokens(List<String> a, List<String> b, LinkedList<Diff> diffs) {
    int n = a.size();
    int m = b.size();
    int offset = n + m + 1;
    int[] v = new int[2 * offset + 1];
    List<int[]> trace = new ArrayList<int[]>();
    int dFound = -1;
    for (int d = 0; d <= n + m && dFound < 0; d++) {
      trace.add(v.clone());
      for (int k = -d; k <= d; k += 2) {
        int x = (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) ? v[offset + k + 1] : v[offset + k - 1] + 1;
        int y = x - k;
        while (x < n && y < m && a.get(x).equals(b.get(y))) {
          x++;
          y++;
        }
        v[offset + k] = x;
        if (x >= n && y >= m) {
          dFound = d;
          break;
        }
      }
    }
    // walk the trace back from (n, m), collecting edits in reverse
    LinkedList<Diff> reversed = new LinkedList<Diff>();
    int x = n;
    int y = m;
    for (int d = dFound; d > 0; d--) {
      int[] vd = trace.get(d);
      int k = x - y;
      int prevK = (k == -d || (k != d && vd[offset + k - 1] < vd[offset + k + 1])) ? k + 1 : k - 1;
      int prevX = vd[offset + prevK];
      int prevY = prevX - prevK;
      while (x > prevX && y > prevY) {
        reversed.addFirst(new Diff(Operation.EQUAL, a.get(--x)));
        y--;
      }
      if (x == prevX) {
        reversed.addFirst(new Diff(Operation.INSERT, b.get(--y)));
      } else {
        reversed.addFirst(new Diff(Operation.DELETE, a.get(--x)));
      }
    }
    while (x > 0 && y > 0) {
      reversed.addFirst(new Diff(Operation.EQUAL, a.get(--x)));
      y--;
    }
    for (Diff diff : reversed) add(diffs, diff.operation, diff.text);
    merge(diffs);
  }

  private static void add(LinkedList<Diff> diffs, Operation operation, String text) {
    if (text.length() == 0) return;
    if (!diffs.isEmpty() && diffs.getLast().operation == operation) {
      diffs.getLast().text += text;
    } else {
      diffs.add(new Diff(operation, text));
    }
  }

  /**
   * Joins each run of edits between equalities into one deletion followed by one insertion.
   */
  private static void merge(LinkedList<Diff> diffs) {
    LinkedList<Diff> result = new LinkedList<Diff>();
    StringBuilder deleted = new StringBuilder();
    StringBuilder inserted = new StringBuilder();
    for (Diff diff : diffs) {
      if (diff.operation == Operation.DELETE) {
        deleted.append(diff.text);
      } else if (diff.operation == Operation.INSERT) {
        inserted.append(diff.text);
      } else {
        flush(result, deleted, inserted);
        add(result, Operation.EQUAL, diff.text);
      }
    }
    flush(result, deleted, inserted);
    diffs.clear();
    diffs.addAll(result);
  }

  private static void flush(LinkedList<Diff> result, StringBuilder deleted, StringBuilder inserted) {
    add(result, Operation.DELETE, deleted.toString());
    add(result, Operation.INSERT, inserted.toString());
    deleted.setLength(0);
    inserted.setLength(0);
  }

  /**
   * Turns each equality no longer than the edits on both its sides into a deletion plus an
   * insertion, so the result shows readable chunks instead of scattered fragments.
   */
  public void diffCleanupSemantic(LinkedList<Diff> diffs) {
    boolean changed = true;
    while (changed) {
      changed = false;
      Diff[] array = diffs.toArray(new Diff[diffs.size()]);
      for (int i = 1; i < array.length - 1; i++) {
        if (array[i].operation != Operation.EQUAL) continue;
        int before = editLength(array, i, -1);
        int after = editLength(array, i, 1);
        int length = array[i].text.length();
        if (before > 0 && after > 0 && length <= before && length <= after) {
          ListIterator<Diff> it = diffs.listIterator(i);
          Diff equality = it.next();
          it.set(new Diff(Operation.DELETE, equality.text));
          it.add(new Diff(Operation.INSERT, equality.text));
          merge(diffs);
          changed = true;
          break;
        }
      }
    }
  }

  private static int editLength(Diff[] diffs, int from, int step) {
    int length = 0;
    for (int i = from + step; i >= 0 && i < diffs.length && diffs[i].operation != Operation.EQUAL; i += step) {
      length += diffs[i].text.length();
    }
    return length;
  }

  /**
   * Renders the diffs as HTML: insertions in ins, deletions in del and unchanged text in span
   * elements, each with the given class and style when not null. Line breaks become br.
   */
  public String diffPrettyHtml(LinkedList<Diff> diffs, ShowParagraphSign paragraphSign, String insClass, String delClass, String eqClass, String insStyle, String delStyle, String eqStyle) {
    Map<Operation, String[]> tags = new HashMap<Operation, String[]>();
    tags.put(Operation.INSERT, new String[]{"ins", insClass, insStyle});
    tags.put(Operation.DELETE, new String[]{"del", delClass, delStyle});
    tags.put(Operation.EQUAL, new String[]{"span", eqClass, eqStyle});
    StringBuilder html = new StringBuilder();
    for (Diff diff : diffs) {
      String[] tag = tags.get(diff.operation);
      html.append('<').append(tag[0]);
      if (tag[1] != null) html.append(" class=\"").append(escape(tag[1])).append('"');
      if (tag[2] != null) html.append(" style=\"").append(escape(tag[2])).append('"');
      html.append('>');
      String[] lines = diff.text.split("\n", -1);
      for (int i = 0; i < lines.length; i++) {
        html.append(escape(lines[i]));
        if (i < lines.length - 1) {
          boolean sign = paragraphSign == ShowParagraphSign.ALWAYS
              || paragraphSign == ShowParagraphSign.IN_EMPTY_LINES && diff.operation != Operation.EQUAL && lines[i].length() == 0;
          html.append(sign ? "&para;<br>" : "<br>");
        }
      }
      html.append("</").append(tag[0]).append('>');
    }
    return html.toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
