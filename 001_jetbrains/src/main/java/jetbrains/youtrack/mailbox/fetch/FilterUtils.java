/*
 * Splits an email reply into the sender's own text and the quoted text by line heuristics. The
 * first hyphen-only line bounds where reply headers may be found. A quote at the top (a header
 * line followed by ">" lines) is skipped, and then the first bottom-posted reply header cuts the
 * own text off. Trailing blank lines are trimmed, and the quote stays "" when none is found.
 */
package jetbrains.youtrack.mailbox.fetch;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

/**
 * Extract comment from email by
 * heuristic
 */
public final class FilterUtils {

  /**
   * Split body into own text + quoted part
   *
   * @param responseBody
   * @param userEmail
   * @return own text + quoted text
   */
  public static Tuples._2<String, String> filter(String responseBody, String userEmail) {
    String[] strings = responseBody.split("\\r?\\n");

    int firstLine = 0;
    int lastLine = strings.length;
    int quoteStart = -1;
    int quoteEnd = -1;
    int hyphensLine = -1;

    // Find signature
    for (int i = strings.length - 1; i >= 0; i--) {
      String string = strings[i].trim();
      if (string.matches("\\-+")) {
        hyphensLine = i;
      }
    }
    // Reply headers are only accepted above that separator; with none, the whole body is searched.
    int maxForReplyLine = (hyphensLine >= 0) ? hyphensLine : strings.length;

    if (isThunderbirdStyleReply(strings, maxForReplyLine, userEmail)) {
      firstLine = skipThunderbirdQuote(strings, maxForReplyLine);
      quoteStart = 0;
      quoteEnd = firstLine;
    }

    // The search starts after any top quote; from the matching header to the end, minus trailing
    // blank lines, becomes the quote.
    for (int i = firstLine; i < strings.length; i++) {
      if (isGmailStyleReply(strings, i, maxForReplyLine, userEmail)) {
        lastLine = i;
        quoteStart = i;
        quoteEnd = skipEmptyLines(strings, strings.length);
        break;
      }
    }

    lastLine = skipEmptyLines(strings, lastLine);

    Tuples._2<String, String> result = MultiTuple.<String,String>from("", "");
    // When nothing was cut off, the original body is returned untouched with its own line breaks;
    // otherwise lines are rejoined with "\n".
    if (firstLine <= 0 &&
      lastLine >= strings.length) {
      result._0(responseBody);
    } else {
      StringBuilder builder = new StringBuilder();
      appendRange(builder, strings, firstLine, lastLine);
      result._0(builder.toString());
      if (quoteStart != -1) {
        builder = new StringBuilder();
        appendRange(builder, strings, quoteStart, quoteEnd);
        result._1(builder.toString());
      }
    }

    return result;
  }

  private static boolean mildCheckLine(String[] strings, int line, String str) {
    return line < strings.length && strings[line].contains(str);
  }

  /**
   * A line containing "<" is joined with the next one so an address wrapped onto the following
   * line still matches; the ":" test looks at the unjoined line only.
   */
  private static boolean isReplyLine(String[] strings, int start, String email) {
    String string = strings[start];
    if (start + 1 < strings.length &&
      string.contains("<")) {
      string += strings[start + 1];
    }
    return string.contains("<" + email + ">") || strings[start].endsWith(":");
  }

  /**
   * The From word must be on the start line and the Subject word on one of the nine lines after
   * it; mildCheckLine counts lines past the end as no match.
   */
  private static boolean isFromSubjectReply(String[] strings, int start, String fromLocal, String subjectLocal) {
    boolean from = mildCheckLine(strings, start, fromLocal);
    boolean subject = false;
    for (int i = 1; i < 10; i++) {
      subject = subject || mildCheckLine(strings, start + i, subjectLocal);
    }
    return from && subject;
  }

  /**
   * Lines from start + 1 up to end must be blank or begin with ">", a tab or four spaces; an empty
   * range gives true.
   */
  private static boolean isTheRestStrictQuotes(String[] strings, int start, int end) {
    boolean result = true;
    loop:
    for (int i = start + 1; i < end; i++) {
      String string = strings[i];
      if (string.trim().length() > 0 &&
        !string.startsWith(">") &&
        !string.startsWith("\t") &&
        !string.startsWith("    ")) {
        result = false;
        break loop;
      }
    }
    return result;
  }

  /**
   * Only the first non-blank line after start decides: true if it begins with ">" once trimmed,
   * false if every line is blank.
   */
  private static boolean isTheRestMildQuotes(String[] strings, int start, int end) {
    boolean result = false;
    loop:
    for (int i = start + 1; i < end; i++) {
      String string = strings[i].trim();
      if (string.length() <= 0) {
        continue loop;
      }
      if (string.startsWith(">")) {
        result = true;
      }
      break loop;
    }
    return result;
  }

  /**
   * Index 0 holds the reply header, so counting starts at 1 and passes quoted and blank lines up
   * to end.
   */
  private static int skipThunderbirdQuote(String[] strings, int end) {
    int start = 1;
    while (start < end && (strings[start].startsWith(">") || strings[start].trim().length() == 0)) {
      start++;
    }
    return start;
  }

  private static boolean isGmailStyleReply(String[] strings, int start, int end, String email) {
    return isReplyLine(strings, start, email) && isTheRestStrictQuotes(strings, start + 1, end) ||
      isFromSubjectReply(strings, start, "From", "Subject") ||
      isFromSubjectReply(strings, start, "Von", "Betreff") ||
      isFromSubjectReply(strings, start, "От", "Тема");
  }

  private static boolean isThunderbirdStyleReply(String[] strings, int end, String email) {
    return strings.length > 0 && isReplyLine(strings, 0, email) && isTheRestMildQuotes(strings, 0, end);
  }

  private static void appendRange(StringBuilder builder, String[] strings, int firstLine, int lastLine) {
    for (int i = firstLine; i < lastLine; i++) {
      String string = strings[i];
      builder.append(string);
      builder.append("\n");
    }
  }

  /**
   * Returns where a run of trailing blank or "=20" lines begins, e.g. ["hi", "", "=20"] with 3
   * gives 1; with no such run, bodyEndLine itself.
   */
  private static int skipEmptyLines(String[] strings, int bodyEndLine) {
    int result = bodyEndLine;
    for (int i = bodyEndLine - 1; i >= 0; i--) {
      String s = strings[i].trim();
      if (s.equals("") || s.equals("=20")) {
        result = i;
        continue;
      }
      break;
    }
    return result;
  }
}
